package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.MessageQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a message queue.
 */
class MessageQueueImpl implements MessageQueue {
	// the data in the queue
	private List data;
	public MessageQueueImpl() {
		data = new ArrayList();
	}
	public synchronized Message dequeue() {
		// block until data is available
		boolean found = false;
		// Loop rather than a single wait: the size is checked again after every wake-up, and an
		// interrupt does not end the wait, so this returns only once a message is present.
		while(!found) {
			if (data.size() == 0) {
				try {
					wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			} else {
				found = true;
			}
		}
		// return the data
		Message msg = (Message) data.remove(0);
		return msg;
	}
	public synchronized void enqueue(Message msg) {
		// add message to the queue and notify the dequeue thread,
		// if there is one, that the data is available
		data.add(msg);
		// One message was added, so waking a single waiting dequeue is enough.
		this.notify();
	}
	public synchronized int length() {
		return data.size();
	}
	public synchronized Message peek() {
	  return (data.size() > 0) ? (Message) data.get(0) : null;
	}
}
