/*
 * Checks how AppPreferences answers from the organisation config that TestSupport.loadOrgConfig
 * stores before each test. It covers feature flags, boolean settings with defaults, grouped and
 * blank settings, and the default tab. It also checks that a signed-in learner can ask to become
 * an affiliate only once.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // Only the config is needed for the first test, so no one is signed in here.
        TestSupport.loadOrgConfig();
        session = TestSupport.session();
    }

    @Test
    public void featuresAndSettingsFollowTheOrgConfig() {
        assertTrue(session.isFeatureEnabled("library-books"));
        assertFalse(session.isFeatureEnabled("library-videos"));
        assertFalse(session.isFeatureEnabled("noSuchFeature"));

        // A default applies only to a setting the config leaves out.
        assertFalse(session.isSettingEnabled("blockScreenshotsCompApp", true));
        assertTrue(session.isSettingEnabled("blockScreenshotsContentScreen", false));
        // An unknown feature reads as off (see the check above), but an unknown setting takes the
        // default given.
        assertTrue(session.isSettingEnabled("noSuchSetting", true));

        assertEquals("Become an affiliate", session.getSetting("affiliateSettings", "allowLearnerAsAffiliateButtonText"));
        // An unknown group gives an empty string rather than null.
        assertEquals("", session.getSetting("noSuchGroup", "fbPage"));
        assertTrue(session.isBlank("instaPage"));
        assertFalse(session.isBlank("fbPage"));
        assertEquals("My eBooks", AppUtils.getDefaultTab(com.galridex.applicationlevel.ApplicationLevel.getInstance().getContext()));
    }

    @Test
    public void aLearnerMayAskToBecomeAnAffiliateOnce() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        assertTrue(session.canBecomeAffiliate());
        // Once the request is marked, canBecomeAffiliate turns false.
        session.markAffiliateRequested();
        assertFalse(session.canBecomeAffiliate());
    }
}
