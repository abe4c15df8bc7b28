/*
 * Configures an AdListener that passes null to its parent constructor and then sets the inherited
 * typeString to "OFFERWALL".
 */
package com.landanex.TapdaqUnityPlugin.listeners;

public class OfferwallListener extends AdListener
{
    public OfferwallListener()
    {
        super(null);
        typeString = "OFFERWALL";
    }
}
