/*
 * Accumulates results over merged games on top of ScoreStats: survivors, bonus and accuracy bonus
 * are summed, accuracy is kept as a running mean, and wins and merges are counted.
 * BattleUserLogic.endBattle merges each finished game and sets rankIndex when the rank rises. The
 * static builders make non-cancelable dialogs from layouts, and the fill methods write these
 * totals into them.
 */
package com.dalleno.CosmicPatrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class GameResults extends ScoreStats {
	public int mergeCount;
	public int survivors;
	public int bonus;
	public int bonusAccuracy;
	/**
	 * -1 until a rank rise is recorded; otherwise the rank that picks the upgrade dialog's name
	 * and insignia.
	 */
	public int rankIndex;
	
	/**
	 * Not set in the constructor, so it starts at Java's default of 0.
	 */
	public int wonCount;
	
	public GameResults() {
		mergeCount = 0;
		survivors = 0;
		bonus = 0;
		bonusAccuracy = 0;
		rankIndex = -1;
	}
	
	public void reset() {
		// clears everything
		super.reset();
		rankIndex = -1;
		wonCount = 0;
		mergeCount = 0;
		survivors = 0;
		bonus = 0;
		bonusAccuracy = 0;
	}
	
	public void merge(ScoreStats stats, int survivorsInc, int bonusInc, int accuracyBonusInc, boolean won) {
		super.merge(stats);
		survivors += survivorsInc;
		bonus += bonusInc;
		bonusAccuracy += accuracyBonusInc;
		// recalculate average accuracy
		accuracy = ((mergeCount*accuracy) + stats.accuracy)/(mergeCount+1);
		++mergeCount;
		wonCount += (won == true ? 1 : 0);
	}
	
	public static Dialog createResultsDialog(Context context, LayoutInflater inflater, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = inflater.inflate(R.layout.game_results, null);
		builder.setCancelable(false)
			.setView(view)
			.setPositiveButton(R.string.accept, listener);
		return builder.create();
	}
	
	public final void fillResultsDialog(Dialog dialog) {
		// Exactly one of the won and lost views is shown; won appears when any merged game was
		// won.
		dialog.findViewById(R.id.fGR_won).setVisibility(wonCount > 0 ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.fGR_lost).setVisibility(wonCount <= 0 ? View.VISIBLE : View.GONE);
		((TextView) dialog.findViewById(R.id.fGR_score)).setText(String.format("%d", points));
		((TextView) dialog.findViewById(R.id.fGR_bonus)).setText(String.format("+%d", score));
		((TextView) dialog.findViewById(R.id.fGR_survivor)).setText(String.format("%d (+%d)", survivors, bonus));
		((TextView) dialog.findViewById(R.id.fGR_accuracy)).setText(String.format("%d%% (+%d)", accuracy, bonusAccuracy));
		
		bindViews(dialog.findViewById(R.id.SubInsignia));
	}
	
	public static Dialog createRankUpgradeDialog(Context context, LayoutInflater inflater, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = inflater.inflate(R.layout.rank_upgrade, null);
		builder.setCancelable(false)
			.setView(view)
			.setPositiveButton(R.string.accept, listener);
		return builder.create();
	}
	
	public final void fillRankUpgradeDialog(Context context, Dialog dlg) {
		// rank names and insignia are consecutive resources, indexed by rank
		String rankName = context.getString(R.string.rank_0 + rankIndex);
		((TextView)dlg.findViewById(R.id.fGR_rank)).setText(rankName);
		((ImageView)dlg.findViewById(R.id.fGR_pog)).setImageResource(
			R.drawable.pog_0 + rankIndex
		);
	}
};
