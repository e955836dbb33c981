package com.galridex.reader.home.activities;

import com.galridex.reader.activity.HomeScreenActivity;

/** The app's start screen: the home screen, under the name the rest of the app opens it by. */
public class HomeActivity extends HomeScreenActivity {

    public void openStore() {
        navigateAndRefresh("Store");
    }

    public void openDiscussions() {
        navigateAndRefresh("Public Forum");
    }
}
