/*
 * Robolectric checks of ApplicationLevel's label lookup, its organisation id, and what logout
 * clears and keeps. TestSupport is used to load an organisation config and to sign in.
 */
package com.galridex.applicationlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.harikrishnan.learners.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLevelTest {

    @Test
    public void labelsComeFromTheOrgConfigElseTheResource() throws Exception {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // With no organisation config loaded, the label is the string resource.
        assertEquals("Learners", appLevel.getLabel(R.string.app_name, "app_name"));

        TestSupport.loadOrgConfig();
        assertEquals("Learners Academy", appLevel.getLabel(R.string.app_name, "app_name"));
        // Once the config is loaded, a key it defines ("app_name") wins, while a key it lacks
        // ("appTitle") falls back to the resource.
        assertEquals("Learners", appLevel.getLabel(R.string.app_name, "appTitle"));
        // The config's "welcome_to" template is filled with the given argument.
        assertEquals("Welcome to Learners Academy", appLevel.getFormattedLabel(R.string.app_name, "welcome_to", "Learners Academy"));
    }

    @Test
    public void theBuildsOwnOrgUntilAnotherIsChosen() {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // The build's own organisation is used until the session holds another id.
        assertEquals("learners", appLevel.getOrgId());
        TestSupport.session().setOrganisationId("other-org");
        assertEquals("other-org", appLevel.getOrgId());
    }

    @Test
    public void logoutForgetsTheUserButKeepsTheOrg() throws Exception {
        TestSupport.login("ravi@example.com", "ravi1234");
        assertTrue(AppUtils.isLoggedIn(ApplicationLevel.getInstance().getContext()));
        assertTrue(TestSupport.session().isFlagSet("isAffiliate"));

        AppUtils.logout(ApplicationLevel.getInstance().getContext());

        // Logout must clear the login, the token and profile fields such as fname, but keep
        // organisation settings such as the discussion feature.
        assertFalse(TestSupport.session().isLoggedIn());
        assertEquals("", ApplicationLevel.getInstance().getAuthToken());
        assertEquals("", TestSupport.session().getString("fname"));
        assertTrue(TestSupport.session().isFeatureEnabled("discussion"));
    }
}
