package com.dallelix.sbsNextBus;

/*
* Interface for Fragment life-cycle methods protocol
* */
public interface FragmentLifecycle {

    // This method is run on the Fragment when it is being removed from view in ViewPager
    public void onPauseFragment();

    // This method is run on the Fragment when it is being pushed to view in ViewPager
    public void onResumeFragment();
}
