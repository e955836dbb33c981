/*
 * Extends the home screen and, when the saved organisation config is empty, fetches it off the
 * main thread; on a 200 answer it stores the body and recreates the activity so the screen is
 * built again with it. The recreated onCreate fetches again only if the config still reads as
 * empty.
 */
package com.galridex.reader.home.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;

import java.io.IOException;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;

/**
 * The app's start screen: the home screen, under the name the rest of the app opens it by. On the
 * first start it fetches the org config and rebuilds itself with it.
 */
public class HomeActivity extends HomeScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPreferences.getInstance(this).getOrgConfig().length() == 0) {
            // THREAD_POOL_EXECUTOR lets the fetch start at once instead of queuing behind other
            // AsyncTasks on the default serial executor.
            new OrgConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void openStore() {
        navigateAndRefresh("Store");
    }

    public void openDiscussions() {
        navigateAndRefresh("Public Forum");
    }

    private class OrgConfigTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(Void... voids) {
            try {
                return ApiClient.get("organizations/" + ApplicationLevel.getInstance().getOrgId() + "/config", new HashMap<>());
            } catch (IOException e) {
                e.printStackTrace();
                // A null result stands for a network failure; onPostExecute then saves nothing,
                // and the next start tries again because the config is still empty.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // isFinishing keeps a closing activity from being recreated.
            if (response != null && response.getStatusCode() == 200 && !isFinishing()) {
                AppPreferences.getInstance(HomeActivity.this).setString("organisation_json", response.getBody());
                recreate();
            }
        }
    }
}
