package com.ralnoro.dpro.smcclient;

import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * <p>
 * Provides info used by SAS Workspace for the "About" dialog for the DProClient
 * plugin.
 * </p>
 */
class AboutDialogInfo implements AboutInterface {
    /**
     * The plugin's resource bundle.
     */
    private WAdminResource bundle;

    /**
     * Creates a new AboutDialogInfo.
     * 
     * @param bundle
     *            - The plugin resource bundle
     */
    public AboutDialogInfo(WAdminResource bundle) {
        // Every getter reads from this bundle on each call, so a null bundle makes them throw
        // NullPointerException.
        this.bundle = bundle;
    }

    /**
     * Returns any additional information about the plugin.
     * 
     * @return always <code>null</code>; no additional information is
     *         provided.
     */
    public Vector getAdditionalInfo() {
        // Callers get null here, not an empty Vector.
        return null;
    }

    /**
     * Returns copyright information about the dpro client.
     */
    public String getCopyright() {
        return bundle.getString("Plugin.About.Copyright.txt");
    }

    /**
     * Returns a description of the dpro client plugin.
     */
    public String getDescription() {
        return bundle.getString("Plugin.About.Description.txt");
    }

    /**
     * Returns the formal name of the plugin.
     */
    public String getFormalName() {
        return bundle.getString("Plugin.About.FormalName.txt");
    }

    /**
     * Returns an image to be shown to the left of the text in the "About"
     * dialog box.
     */
    public ImageIcon getImage() {
        // This key is read with getImageIcon rather than getString, and unlike the text keys it
        // has no .txt suffix.
        return bundle.getImageIcon("Plugin.About.image");
    }

    /**
     * Returns the version number for the dpro client plugin.
     */
    public String getVersion() {
        return bundle.getString("Plugin.About.Version.txt");
    }
}
