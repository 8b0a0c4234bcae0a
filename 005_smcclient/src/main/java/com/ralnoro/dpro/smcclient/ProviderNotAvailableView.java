package com.ralnoro.dpro.smcclient;

import com.ralnoro.console.plugins.AbstractCustomView;
import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.console.plugins.PluginChangeEvent;
import com.ralnoro.workspace.WAdminResource;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This custom view will be returned by ProviderNode.getCustomView() in 
 * case the provider is not available.  It will paint itself white 
 * and place a horizontally centered "provider not available" message
 * at the top of it.
 */

public class ProviderNotAvailableView extends AbstractCustomView
{
	private ProviderNode node;
	private JLabel label;
	private List contextMenuActions;
	
	
	public ProviderNotAvailableView(ProviderNode n)
	{
		super();
		node = n;
		WAdminResource bundle = SMCClient.bundle;
		String text = bundle.getString("Plugin.Error.ProviderNotAvailable.txt");
		label = new JLabel(text);
		// Top and centered, and opaque so the white background actually paints.
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBackground(Color.WHITE);
		label.setOpaque(true);
	}	
	
	
	public List getToolBarActions()
	{
		return null;
	}

	
	public List getContextMenuActions()
	{
		// Always an empty list, never null, created once.
		if (contextMenuActions == null)
		contextMenuActions = new ArrayList(0);
		return contextMenuActions;
	}

	
	public NodeInterface getNode()
	{
		return node;
	}

	
	public Component getComponent()
	{
		return label;
	}
	
	
	/**
	 * The message is fixed, so plugin changes need no handling.
	 */
	public void pluginChange(PluginChangeEvent pce)
	{}

	
}
