/*
 * Keeps the users in one in-memory Vector, loaded lazily from CaRepository on first access and
 * replaced wholesale by load. Every method is synchronized on the registry, so a caller that
 * iterates while holding the same lock is safe from an add, remove or reload changing the list
 * midway.
 */
package com.teltavan.user;

import com.teltavan.MessageSink;
import com.teltavan.user.repository.CaRepository;

import java.util.Iterator;
import java.util.Vector;

/**
 * The stored users, loaded on first use. Callers that iterate lock the registry.
 */
public class ProfileRegistry implements Iterable<UserRecord> {

    private static ProfileRegistry instance;

    /**
     * Null until first access; users() then loads it.
     */
    private Vector<UserRecord> users;

    private ProfileRegistry() {
    }

    /** Returns the singleton instance. */
    public static synchronized ProfileRegistry getInstance() {
        if (instance == null) {
            instance = new ProfileRegistry();
        }
        return instance;
    }

    private Vector<UserRecord> users() {
        if (users == null) {
            // load replaces the Vector, so an iterator taken before a reload keeps walking the old
            // list.
            load();
        }
        return users;
    }

    /** Reloads every user from the repository. */
    public synchronized void load() { users = CaRepository.getInstance().loadUsers(); }

    /** Returns the number of users. */
    public synchronized int size() { return users().size(); }

    /** Returns the number of active users. */
    public synchronized int activeCount() {
        int count = 0;
        for (UserRecord user : users()) {
            if (user.isActive()) {
                count++;
            }
        }
        return count;
    }

    /** Returns the user at the index. */
    public synchronized UserRecord get(int index) { return users().get(index); }

    /** Adds a user to the list. */
    public synchronized void add(UserRecord user) { users().add(user); }

    /** Deletes the user from the repository and drops it from the list; true when the store deleted it. */
    public synchronized boolean remove(UserRecord user, MessageSink sink) {
        // The store is asked first, but the user leaves the list even when deletion fails, and
        // comes back only at the next load.
        boolean deleted = user.delete(sink);
        users().remove(user);
        return deleted;
    }

    /** Returns an iterator over the users; hold the registry's lock while using it. */
    @Override
    public synchronized Iterator<UserRecord> iterator() { return users().iterator(); }
}
