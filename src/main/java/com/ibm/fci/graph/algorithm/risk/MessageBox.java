/*
 * Keeps three per-id message stores, current, new and archive, in one lazily created shared
 * instance. Each store maps an id to a set of messages, which the add2 methods create on first
 * use. Every instance method is synchronized on that instance. The clear methods replace a whole
 * map or one id's set rather than emptying it in place.
 */
package com.ibm.fci.graph.algorithm.risk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageBox {
    /**
     * The getters return the live maps, but clearMessageBox and clearNewMessageBox swap in new
     * maps, so a reference fetched earlier keeps the old contents.
     */
    private Map<Long, Set<Message>> messageBox = new ConcurrentHashMap<Long, Set<Message>>();
    private Map<Long, Set<Message>> newMessageBox = new ConcurrentHashMap<Long, Set<Message>>();
    private Map<Long, Set<Message>> archiveBox = new ConcurrentHashMap<Long, Set<Message>>();
    private static MessageBox box = null;

    /**
     * Created on first call. This method is synchronized on the class.
     */
    public static synchronized MessageBox getInstance() {
        if (null == box) {
            box = new MessageBox();
        }
        return box;
    }

    public synchronized Map<Long, Set<Message>> getMessageBox() {
        return messageBox;
    }

    /**
     * Counts ids, not messages.
     */
    public synchronized int getMessageBoxSize() {
        return messageBox.keySet().size();
    }

    public synchronized Map<Long, Set<Message>> getNewMessageBox() {
        return newMessageBox;
    }

    public synchronized int getNewMessageBoxSize() {
        return newMessageBox.keySet().size();
    }

    public synchronized Map<Long, Set<Message>> getArchiveMessageBox() {
        return archiveBox;
    }

    public synchronized int getArchiveMessageBoxSize() {
        return archiveBox.keySet().size();
    }

    public synchronized Set<Message> getMessageBox(long id) {

        // When the id has no set, a fresh empty one is returned without being stored, so adding to
        // it does not reach the box; otherwise the stored set itself is returned.
        Set<Message> message = new HashSet<Message>();
        if (messageBox.get(id) != null) {
            message = messageBox.get(id);
        }
        return message;
    }

    public synchronized void add2MessageBox(long id, Message m) {
        // Two separate messages with equal fields are both kept, while adding the same object
        // twice keeps one.
        Set<Message> messages = messageBox.get(id);
        if (null == messages) {
            messages = new HashSet<Message>();
        }
        messages.add(m);
        messageBox.put(id, messages);

    }

    public synchronized void clearMessageBox() {

        messageBox = new ConcurrentHashMap<Long, Set<Message>>();
    }

    public synchronized void clearMessageBox(long id) {

        // Puts an empty set instead of removing the key, so the id still counts in
        // getMessageBoxSize.
        messageBox.put(id, new HashSet<Message>());
    }

    public synchronized void clearNewMessageBox() {
        newMessageBox = new ConcurrentHashMap<Long, Set<Message>>();

    }

    public synchronized Set<Message> getNewMessageBox(long id) {

        Set<Message> message = new HashSet<Message>();
        if (newMessageBox.get(id) != null) {
            message = newMessageBox.get(id);
        }
        return message;
    }

    public synchronized void add2NewMessageBox(long id, Message m) {
        Set<Message> messages = newMessageBox.get(id);
        if (null == messages) {
            messages = new HashSet<Message>();
        }
        messages.add(m);
        newMessageBox.put(id, messages);

    }

    public synchronized Set<Message> getArchiveMessageBox(long id) {

        Set<Message> message = new HashSet<Message>();
        if (archiveBox.get(id) != null) {
            message = archiveBox.get(id);
        }
        return message;
    }

    public synchronized void add2ArchiveMessageBox(long id, Message m) {
        Set<Message> messages = archiveBox.get(id);
        if (null == messages) {
            messages = new HashSet<Message>();
        }
        messages.add(m);
        archiveBox.put(id, messages);

    }

}
