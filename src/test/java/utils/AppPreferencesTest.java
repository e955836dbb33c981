package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private AppPreferences session;

    @Before
    public void loadOrg() throws Exception {
        TestSupport.loadOrgConfig();
        session = TestSupport.session();
    }

    @Test
    public void featuresAndSettingsFollowTheOrgConfig() {
        assertTrue(session.isFeatureEnabled("library-books"));
        assertFalse(session.isEnabled("library-videos"));
        assertFalse(session.isFeatureEnabled("noSuchFeature"));

        // A default applies only to a setting the config leaves out.
        assertFalse(session.getBool("blockScreenshotsCompApp", true));
        assertTrue(session.getBoolean("blockScreenshotsContentScreen", false));
        assertTrue(session.isSettingEnabled("noSuchSetting", true));

        assertEquals("Become an affiliate", session.getSetting("affiliateSettings", "allowLearnerAsAffiliateButtonText"));
        assertEquals("", session.getSetting("noSuchGroup", "fbPage"));
        assertTrue(session.isBlank("instaPage"));
        assertFalse(session.isBlank("fbPage"));
        assertEquals("My eBooks", AppUtils.getDefaultTab(com.galridex.applicationlevel.ApplicationLevel.getInstance().getContext()));
    }

    @Test
    public void aLearnerMayAskToBecomeAnAffiliateOnce() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        assertTrue(session.canBecomeAffiliate());
        session.markAffiliateRequested();
        assertFalse(session.canBecomeAffiliate());
    }

    @Test
    public void offlineProgressIsSentAsOneRecordPerCourse() throws Exception {
        session.saveTimeSpent("c1", "quiz", 30);
        session.addItemTime("c1", "pdf", 15);
        session.saveOfflineCompletion("c1", "pdf", 5, true);

        JSONObject sync = AppUtils.buildOfflineSyncData(new JSONObject(session.getOfflineData()));

        JSONArray courses = sync.getJSONArray("courses");
        assertEquals(1, courses.length());
        assertEquals(35, courses.getJSONObject(0).getInt("time"));
        JSONArray items = courses.getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean isPdf = item.getString("itemId").equals("pdf");
            assertEquals(isPdf ? 20 : 30, item.getInt("time"));
            assertEquals(isPdf, item.getBoolean("completed"));
        }
        session.clearOfflineData();
        assertEquals("", session.getOfflineData());
    }
}
