/*
 * Single callback method through which an AdReward is delivered.
 */
package com.zenmera.Listener;

import com.zenmera.Model.AdReward;

public interface AdRewardListener {
	void onReward(AdReward reward);
}
