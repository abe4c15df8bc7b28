/*
 * Checks that an OfferwallListener built without arguments sets the inherited typeString to
 * OFFERWALL.
 */
package com.landanex.TapdaqUnityPlugin.listeners;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OfferwallListenerTest {

    @Test
    public void offerwallListenerIsForOfferwallAds() {
        AdListener listener = new OfferwallListener();
        assertEquals("OFFERWALL", listener.typeString);
    }
}
