/*
 * Calls DreamiClient's host check and its header value builder directly, without opening any
 * connection.
 */
package fyi.daydreami.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class DreamiClientTest {

    /**
     * The host match ignores case and port. It rejects other schemes, subdomains, hosts that
     * merely start with the name, and URLs carrying user info.
     */
    @Test
    public void onlyTheExactHostOverHttpOrHttpsWithoutUserInfoIsTagged() throws Exception {
        assertTrue(DreamiClient.isDreamiHost(new URL("https://API.AppService.Example/tts")));
        assertTrue(DreamiClient.isDreamiHost(new URL("http://api.appservice.example:8080/tts")));
        assertFalse(DreamiClient.isDreamiHost(new URL("ftp://api.appservice.example/tts")));
        assertFalse(DreamiClient.isDreamiHost(new URL("https://x.api.appservice.example/tts")));
        assertFalse(DreamiClient.isDreamiHost(new URL("https://api.appservice.example.net/tts")));
        assertFalse(DreamiClient.isDreamiHost(new URL("https://me@api.appservice.example/tts")));
    }

    /**
     * Going by these cases, a version keeps letters, digits, dots and plus signs, drops spaces and
     * slashes, and is cut to 16 kept characters. The value is null if no letter or digit remains
     * or the app name is unknown.
     */
    @Test
    public void theValueKeepsSixteenAllowedCharactersAndNeedsAKnownAppAndALetterOrDigit() {
        assertEquals("dreami-android/0.9.5.4", DreamiClient.value("dreami-android", "0.9.5.4"));
        assertEquals("dreami-mod/1.2beta+3", DreamiClient.value("dreami-mod", "1.2 beta/+3"));
        assertEquals("dreami-android/1234567890abcdef", DreamiClient.value("dreami-android", "1234567890abcdefXYZ"));
        assertNull(DreamiClient.value("dreami-android", "..."));
        assertNull(DreamiClient.value("other", "1.0"));
    }
}
