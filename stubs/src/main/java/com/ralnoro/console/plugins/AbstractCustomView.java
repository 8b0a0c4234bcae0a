// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the base of the plug-in's custom views.
package com.ralnoro.console.plugins;

/**
 * A custom view.
 */
public abstract class AbstractCustomView implements CustomViewInterface
{
}
