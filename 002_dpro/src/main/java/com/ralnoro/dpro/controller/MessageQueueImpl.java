package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.MessageQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * First-in, first-out queue: dequeue blocks while it is empty, while peek returns null instead.
 */
class MessageQueueImpl implements MessageQueue {
	private List data;   // <Message>

	public MessageQueueImpl() {
		data = new ArrayList();
	}

	// The while loop keeps the method from returning until the queue is non-empty,
	// guarding against spurious wakeups and interruptions of wait().
	public synchronized Message dequeue() {
		while (data.size()== 0) {
			try {
				wait();           // Wait until a message is available
			} catch (InterruptedException ie) {
				// we won't worry about these interruptions
			}
		}

		return (Message) data.remove(0);
	}

	public synchronized void enqueue(Message msg) {
		data.add(msg);
		// One notify suffices because each enqueue adds one message, which only one waiting
		// consumer can take.
		notify();                 // Wake up the thread waiting in dequeue()
	}
	
	public synchronized int length() {
		return data.size();
	}

	public synchronized Message peek() {
		return data.size() > 0 ? (Message) data.get(0) : null;
	}
}
