package com.dalleno.board;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

import org.xmlpull.v1.XmlPullParser;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A Drawable that plays frame animations cut from a single bitmap.
 * The animations are described in an XML resource.
 */
public class AnimatedSprite extends Drawable implements Tickable {

  /** The current Animation, or null if not playing Animation */
  protected Animation currentAnimation = null;

  /** The current frame to display. */
  protected int frameIndex = 0;

  /** Time at which the current animation was started. */
  protected long lastUpdateTime = 0;

  /** How much time is left before moving off current frame. */
  protected int frameTimeLeft = 0;

  /** The location of the sprite's center. */
  protected PointF origin = new PointF(0,0);

  /** Half the width and height of the current frame. */
  protected PointF pivot = new PointF(0,0);

  /**
   * Backing store for setPosition(). setOrigin() keeps this reference, so after setPosition() the
   * origin and position are the same object.
   */
  protected PointF position = new PointF(0,0);

  /** The destination rectangle of the current frame, centered on the
   * origin. */
  protected RectF bounds = new RectF();

  /** To ensure thread-safety around operations which use currentAnimation
   * or frameIndex. */
  protected Object lock = new Object();

  /** To turn on bitmap filtering when scaling or rotating. */
  PaintFlagsDrawFilter antialiasFilter =
    new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
  /** Turns bitmap filtering off again after a filtered draw. */
  PaintFlagsDrawFilter plainFilter =
    new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);

  /** Rotation of this sprite when drawing, in degrees. */
  protected float rotation = 0.0f;

  /** Local (to this animation data) artwork scaling. */
  protected float scaleX = 1.0f;
  /**
   * Non-DPI animations multiply each frame's scale by scaleY. Their source rectangle edges are
   * multiplied by scaleX.
   */
  protected float scaleY = 1.0f;

  /** The FrameTicker used to update this sprite.  Null after
   *  onDestroy(). */
  private FrameTicker manager = null;

  /** Result of the last tick(): whether the frame changed. */
  protected boolean changed = false;

  /** Animations, indexed by name. */
  private Hashtable animations;

  /** The bitmap holding the artwork of all frames. */
  private Bitmap bitmap;

  /** An optional listener for state events. */
  private StateListener stateListener = null;

  /** An optional callback for frame events. */
  private SpriteListener listener = null;

  /** An optional callback to notify when a non-looping animation play stops. */
  private AnimationEndListener endListener = null;
	/**
	 * applyFrame() rewrites this paint's alpha on every frame change, so setAlpha() only lasts
	 * until the next frame.
	 */
	private Paint paint = new Paint();

  /**
   * Initializing the AnimatedSprite with a manager and xml animation file.
   * @param bitmapRefId The bitmap resource with the artwork.
   * @param xmlDataRefId An XML resource with animations.
   * @param scaleX A scale to apply to non-DPI animations.
   */
  public
  AnimatedSprite(
      FrameTicker manager,
      int bitmapRefId,
      int xmlDataRefId,
			Context ctx,
      float scaleX, float scaleY) {
    // Both scales must be set before parseAnimations(), which applies them to every non-DPI frame.
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    if (Config.DEBUG)
      Log.d("Spriter", "Spriter scale: "+this.scaleX+", "+scaleY);

    this.manager = manager;
    // manager is dereferenced here, so it must not be null.
    this.bitmap = manager.loadBitmap(bitmapRefId, ctx);

    parseAnimations(xmlDataRefId, ctx);
  }

  public
  AnimatedSprite(AnimatedSprite other) {
    // Shares the bitmap and the parsed animation table with other; those Animation and Frame
    // objects still name other as owner. Playback state starts empty.
    this.bitmap = other.bitmap;
    this.animations = other.animations;
    this.manager = other.manager;
    this.scaleX = other.scaleX;
    this.scaleY = other.scaleY;
    this.currentAnimation = null;
  }

  /**
   * If our manager is still referenced while an animation is set,
   * unregister us from it.
   */
  @Override
  protected void finalize() throws Throwable {
    // Only a sprite with an animation set is unregistered. onDestroy() nulls manager, so
    // afterwards this is skipped.
    if (manager != null && currentAnimation != null)
      manager.unregister(this);
    super.finalize();
  }

  /**
   * Do the actual parsing of the AnimationData.
   * Sets the field "animations" with a list of animations.
   * @param xmlDataRefId The id of the xml animation data
   */
  private void
  parseAnimations(int xmlDataRefId, Context ctx) {
    // Expected layout: frameset elements (name, loop) holding frame elements. A bbox applies to
    // the frame read just before it.
    Frame currentFrame = null;

    XmlResourceParser xrp = ctx.getResources().getXml(xmlDataRefId);

    animations = new Hashtable();

    try {
      Animation resultAnimation = null;
      String animName = "";
      // A frame before any frameset, or a bbox before any frame, dereferences null and ends as the
      // parse error below.
      for (int e = xrp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xrp.next()) {
        switch (e) {
          case XmlPullParser.START_DOCUMENT:
            break;
          case XmlPullParser.END_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
            if (xrp.getName().toLowerCase(Locale.US).equals("frameset")) {
              animName = xrp.getAttributeValue(null, "name");
              resultAnimation = new Animation(this);
              resultAnimation.name = animName;
              resultAnimation.loop = xrp.getAttributeBooleanValue(null, "loop",
                  false /*defaultValue*/);
            } else if (xrp.getName().toLowerCase(Locale.US).equals("frame")) {
              currentFrame = new Frame(this);
              // use the Rect frame.srcRect
              Rect rct = currentFrame.srcRect;
              rct.left = xrp.getAttributeIntValue(null, "left", 0);
              rct.top = xrp.getAttributeIntValue(null, "top", 0);
              rct.right = xrp.getAttributeIntValue(null, "right", 0);
              rct.bottom = xrp.getAttributeIntValue(null, "bottom", 0);
              currentFrame.timeToShow = xrp.getAttributeIntValue(null, "timeToShow", 0);
              currentFrame.scale = xrp.getAttributeFloatValue(null, "scale", 1);
              currentFrame.rotateStep = xrp.getAttributeFloatValue(null, "rotateStep", 0f);
              currentFrame.alpha = xrp.getAttributeFloatValue(null, "alpha", 1f);

              // scale it if necessary
              if (resultAnimation.name.endsWith("DPI") == false) {
                // Each edge is multiplied and truncated, e.g. left 10 at scaleX 1.5 becomes 15.
                rct.left = (int) (rct.left * scaleX);
                rct.top = (int) (rct.top * scaleX);
                rct.right = (int) (rct.right * scaleX);
                rct.bottom = (int) (rct.bottom * scaleX);
                currentFrame.scale *= this.scaleY;
              }

              resultAnimation.frames.add(currentFrame);
              resultAnimation.totalTime += currentFrame.timeToShow;
            } else if (xrp.getName().toLowerCase(Locale.US).equals("bbox")) {
              Rect rct = new Rect();
              rct.left = xrp.getAttributeIntValue(null, "left", 0);
              rct.top = xrp.getAttributeIntValue(null, "top", 0);
              rct.right = xrp.getAttributeIntValue(null, "right", 0);
              rct.bottom = xrp.getAttributeIntValue(null, "bottom", 0);

              // scale it if necessary
              if (resultAnimation.name.endsWith("DPI") == false) {
                // Scaled the same way as the frame's source rectangle.
                rct.left = (int) (rct.left * scaleX);
                rct.top = (int) (rct.top * scaleX);
                rct.right = (int) (rct.right * scaleX);
                rct.bottom = (int) (rct.bottom * scaleX);
              }

              currentFrame.boundingBox = rct;
            }
            break;
          case XmlPullParser.END_TAG:
            if (xrp.getName().toLowerCase(Locale.US).equals("frameset")) {
              // A later frameset with the same name replaces the earlier one.
              animations.put(animName, resultAnimation);
            }
            break;
        }
      }
    } catch (Exception ex) {
      Log.e("Spriter", "Error in initAnimation(): " + ex.toString());
      // Any failure becomes this RuntimeException; the underlying exception is only logged.
      throw new RuntimeException("Error parsing XML animation description");
    } finally {
      xrp.close();
    }

    // A resource that parses but holds no frameset is rejected as well.
    if (animations.isEmpty())
      throw new RuntimeException("No animations found in XML description");
  }

  /** Whether an animation is currently running. */
  public final boolean
  isPlaying() {
    // A frame with timeToShow 0 holds still, so it counts as not playing.
    return currentAnimation != null && frameTimeLeft > 0;
  }

  /** Start an animation, replacing the current one.
   * @param name The name of the Animation to play.
   * @param endListener A callback when animation ends (or null).
   * The callback will be notified when the last frame has been played;
   * it must be null for looping animations. */
  public final void
  playAnimation(String name, AnimationEndListener endListener) {
    boolean moving = false;
    // Under the lock, so a tick on the ticker thread cannot end the replaced animation halfway
    // through and clear the new one or its listener.
    synchronized (this.lock) {
    // An unknown name logs an error and leaves no animation, so draw() shows nothing.
    this.currentAnimation = (Animation)this.animations.get(name);
    if (this.currentAnimation == null)
      Log.e("Spriter", "Cannot find animation: " + name);

    // The listener of the replaced animation is told it ended before the new listener is
    // installed.
    if (this.endListener != null) this.endListener.onAnimationEnd();
    this.endListener = endListener;
    this.stateListener = null;
    this.frameIndex = 0;
    this.frameTimeLeft = 0;
    this.lastUpdateTime = System.currentTimeMillis();

    if (this.currentAnimation != null) {
      // A looping animation never reaches its end, so an end listener for it is refused.
      if (this.currentAnimation.loop && endListener != null)
        throw
          new RuntimeException("animation-stop callback set for loop animation (will never end).");

      // applyFrame() sets frameTimeLeft from the first frame. A zero-time first frame is shown but
      // never registered for ticks.
      applyFrame();

      moving = this.frameTimeLeft > 0;
    }
    }
    // set ourselves running only if its a moving animation; outside the lock, since the ticker
    // holds its list while it takes this lock.
    if (moving)
      this.manager.register(this);
  }

  /** Stop the current animation. */
  public final void
  stop() {
    // Notified under the lock, before the animation is cleared, so a tick ending the animation on
    // the ticker thread neither notifies the listener again nor finds it nulled halfway.
    synchronized (this.lock) {
    if (this.endListener != null) {
      this.endListener.onAnimationEnd();
      this.endListener = null;
    }

      this.currentAnimation = null;
      this.frameIndex = 0;
    }
  }

  /** Advance to the next frame once the current one has run out, and
   * if we reach the end of a non-looped animation, stop().
   *
   * @param delta How much time (in milliseconds) to advance this
   * sprite.
   * @return True if the frame changed or the animation stopped. */
  private boolean
  advanceFrame(long delta) {
    // no animation => return
    if (this.currentAnimation == null || this.frameTimeLeft == 0)
      return false;

    // consume the elapsed time
    this.frameTimeLeft -= delta;

    // Overshoot is dropped: applyFrame() restarts the next frame at its full timeToShow, and one
    // tick advances at most one frame. E.g. 30 ms left and a 50 ms tick give a 100 ms next frame
    // its full 100.
    if (this.frameTimeLeft <= 0) {
      boolean lastFrame = false;

      synchronized (this.lock) {
        this.frameIndex++;
        if (this.frameIndex >= this.currentAnimation.frames.size()) {
          this.frameIndex = 0;
          if (!this.currentAnimation.loop) {
            // Cleared under the lock so draw() cannot index into a finished animation. stop() then
            // fires the end listener.
            this.currentAnimation = null;
            lastFrame = true;
          }
        }
      }
      if (lastFrame) {
        stop();
      } else {
        // Resets frameTimeLeft and adds this frame's rotateStep to the rotation.
        applyFrame();

        // a frame with no display time ends the animation
        if (this.frameTimeLeft == 0 && this.endListener != null) {
          this.endListener.onAnimationEnd();
          this.endListener = null;
        }
      }

      if (this.stateListener != null) {
      }
      return true;
    }

    return false;
  }

  public final void
  setRotation(float angle) {
    this.rotation = angle;
  }

  /** Moves the origin and the drawing bounds with it. */
  private void
  setOrigin(PointF origin) {
    // Stores the reference; setPosition() passes its own position field.
    this.origin = origin;
    // The top-left of bounds is origin minus pivot: a 64x32 frame at (100,50) spans (68,34) to
    // (132,66).
    bounds.offsetTo(this.origin.x - this.pivot.x, this.origin.y - this.pivot.y);
  }

	public final void
	setPosition(Point p) {
		this.position.set(p.x, p.y);
		this.setOrigin(this.position);
	}

	public final void
	setPosition(Point2 p) {
		this.position.set(p.getX(), p.getY());
		this.setOrigin(this.position);
	}

  @Override
  public void
  draw(Canvas canvas) {
    Frame currentFrame;
    RectF dest;

    // Read the frame under the lock, so that the frameIndex stays in
    // range while the animation is changed from another thread.
    synchronized (this.lock) {
      if (this.currentAnimation == null)
        return;

      // advanceFrame() keeps frameIndex below frames.size(), and playAnimation() and stop() reset
      // it to 0.
      currentFrame = (Frame)this.currentAnimation.frames.get(this.frameIndex);

      dest = this.bounds;
    }

    if (this.listener != null) {
    }

    // If we're performing any effects, use the canvas save stack.
    boolean doRestore = false;
    // Scale and rotation both pivot on the origin. The matrix is saved only when one of them is
    // used and restored after the draw.
    if (this.rotation != 0 || currentFrame.scale != 1)
      doRestore = true;

    if (doRestore)
      canvas.save(Canvas.MATRIX_SAVE_FLAG);

    boolean doFilter = false;
    if (currentFrame.scale != 1) {
      canvas.scale(currentFrame.scale, currentFrame.scale, this.origin.x, this.origin.y);
      doFilter = true;
    }

    if (this.rotation != 0) {
      canvas.rotate(this.rotation, this.origin.x, this.origin.y);
      doFilter = true;
    }

    // Bitmap filtering is on only for transformed draws; plainFilter clears the flag again
    // afterwards.
    if (doFilter) canvas.setDrawFilter(this.antialiasFilter);

    // dest has the unscaled source size; the canvas scale applies the frame scale.
    canvas.drawBitmap(this.bitmap, currentFrame.srcRect, dest, this.paint);

    // switch filtering off again
    if (doFilter) canvas.setDrawFilter(this.plainFilter);

    if (doRestore)
      canvas.restore();
  }

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void
	setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

  @Override
	public void
	setColorFilter(ColorFilter cf) {
	}

  /** Called when setting frameIndex or changing currentAnimation. */
  private void
  applyFrame() {
    synchronized (this.lock) {
      // Callers must have set a non-null currentAnimation and an in-range frameIndex.
      Frame cur = (Frame)this.currentAnimation.frames.get(this.frameIndex);
      this.frameTimeLeft = cur.timeToShow;

      // Set the bounding box to the size of the frame.
      bounds.left = 0; bounds.top = 0;
      // Bounds take the source size; scaling happens on the canvas in draw().
      bounds.right = cur.srcRect.width();
      bounds.bottom = cur.srcRect.height();
      // Integer halves: a 65-pixel-wide frame gets pivot 32.
      this.pivot.x = cur.srcRect.width()/2;
      this.pivot.y = cur.srcRect.height()/2;
      // Places the resized bounds around the unchanged origin.
      this.setOrigin(this.origin);

      // rotateStep accumulates for each frame shown, e.g. 350 plus 20 wraps to 10.
      float newRot = this.rotation + cur.rotateStep;
      // keep the angle within [0, 360).
      while (newRot >= 360) newRot -= 360;
      while (newRot < 0) newRot += 360;
      this.rotation = newRot;

      // An alpha of 0.5 gives 127; this replaces any value from setAlpha().
      this.paint.setAlpha((int)(cur.alpha * 255));
    }
  }

  /** Advance time by a fixed amount.
   * @return True if the frame changed or the animation stopped. */
	@Override
	public final boolean
	tick(long deltaMs) {
    // The argument is used as elapsed milliseconds since the last tick, not as an absolute clock.
    // Under the lock, so an animation that ends here and its end listener stay apart from the
    // ones that playAnimation() installs at the same time, and stop() cannot clear the animation
    // between advanceFrame()'s null check and its use.
    synchronized (this.lock) {
      this.changed = advanceFrame(deltaMs);
    }
		return this.changed;
	}

  /** Detach from the manager and stop the animation. */
  @Override
  public final void
  onDestroy() {
    // Cleared first so finalize() no longer unregisters; stop() still notifies the end listener.
    this.manager = null;
    stop();
  }

	@Override
	public final boolean
	isFinished() {
    synchronized (this.lock) {
			// Also finished when parked on a zero-time frame past the first; a zero-time first
			// frame does not count.
			return this.currentAnimation == null ||
        (this.frameTimeLeft == 0 && frameIndex > 0);
		}
	}
};
