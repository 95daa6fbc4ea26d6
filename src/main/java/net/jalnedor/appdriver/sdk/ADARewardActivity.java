package net.jalnedor.appdriver.sdk;

import net.jalnedor.appdriver.sdk.compress.RewardActivity;

/**
 * The activity the SDK shows its offer wall, cross wall and interstitial in
 * 
 */
public class ADARewardActivity extends RewardActivity {
}
