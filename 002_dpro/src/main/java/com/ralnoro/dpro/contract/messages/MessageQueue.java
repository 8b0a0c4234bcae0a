/*
 * Queue of Message objects with enqueue, dequeue, peek and a length count.
 */
package com.ralnoro.dpro.contract.messages;

public interface MessageQueue
	{
	public Message dequeue ();
	public void enqueue (Message msg);
	public int length ();
	public Message peek ();
	}
