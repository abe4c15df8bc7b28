package com.landanex.TapdaqUnityPlugin.listeners;

/**
 * Base of the plugin's ad listeners; typeString names the kind of ad a listener is for.
 */
public class AdListener
{
    /**
     * Left null here; the offerwall test expects its listener to set "OFFERWALL".
     */
    protected String typeString;

    public AdListener(Object callback)
    {
    }
}
