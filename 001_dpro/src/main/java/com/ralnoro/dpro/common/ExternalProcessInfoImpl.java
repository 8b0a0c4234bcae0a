/*
 * Holds the description of an external process to run: a command string, an ordered list of
 * argument strings, a map of environment variable names to values, and two flags. The argument
 * list and the variable map stay null until the first add, and the getters treat a null collection
 * as empty. The constructor sets the append-environment flag to true and the use-stderr flag to
 * false.
 */
package com.ralnoro.dpro.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Default implementation of the {@link ExternalProcessInfo} interface.
 */
public class ExternalProcessInfoImpl implements ExternalProcessInfo {

    private String command;

    /**
     * Null until the first addArg; keeps insertion order and duplicates.
     */
    private List args;

    /**
     * Null until the first env var call; a later value for the same name replaces the earlier one.
     */
    private Map envVars;

    private boolean appendEnvVars;

    private boolean useStderrInErrorMessages;

    public ExternalProcessInfoImpl(String command) {
        setCommand(command);
        setAppendEnvVars(true);
        setUseStderrInErrorMessages(false);
    }

    public void addArg(String arg) {
        if (args == null) {
            args = new ArrayList();
        }
        args.add(arg);
    }

    /**
     * Each element is cast to String, so a non-String element throws ClassCastException after the
     * earlier elements were added; a null list adds nothing and returns 0.
     */
    public int addArgs(List argList) {
        int added = 0;
        if (argList != null) {
            Iterator i = argList.iterator();
            while (i.hasNext()) {
                String arg = (String)i.next();
                addArg(arg);
                added++;
            }
        }
        return added;
    }

    /**
     * Even a removal creates the map, so afterwards getEnvVarIterator walks a real (possibly
     * empty) map.
     */
    public void addEnvVar(String name, String value) {
        // Ensure our map has been created
        ensureEnvVarMapCreated();

        // Add the environment variable to our map; a null value removes it
        if (value == null) {
            envVars.remove(name);
        } else {
            envVars.put(name, value);
        }
    }

    /**
     * A null value fails the instanceof test and throws here, so this method can't remove
     * variables. Entries handled before the bad one stay added.
     */
    public int addEnvVars(Map envVars) {
        int added = 0;
        if (envVars != null) {
            Iterator i = envVars.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (!(key instanceof String) || !(value instanceof String)) {
                    throw new IllegalArgumentException("Invalid map");
                }

                addEnvVar((String)key, (String)value);
                added++;
            }
        }
        return added;
    }

    private void ensureEnvVarMapCreated() {
        if (envVars == null) {
            // The map has not yet been created.  Create a new one now.
            envVars = new HashMap();
        }
    }

    public boolean getAppendEnvVars() {
        return appendEnvVars;
    }

    /**
     * The explicit throw covers a list that was never created; otherwise List.get throws for an
     * index outside 0..size-1.
     */
    public String getArg(int index) {
        if (args == null) {
            throw new IndexOutOfBoundsException();
        }
        String arg = (String)args.get(index);
        return arg;
    }

    public int getArgCount() {
        return (args == null) ? 0 : args.size();
    }

    /**
     * Returns an element-free iterator instead of null when no argument was ever added.
     */
    public Iterator getArgIterator() {
        Iterator it = null;
        if (args == null) {
            it = new EmptyIterator();
        } else {
            it = args.iterator();
        }
        return it;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Elements are Map.Entry objects with String keys and values, in HashMap order, which is
     * unspecified.
     */
    public Iterator getEnvVarIterator() {
        Iterator it = null;
        if (envVars == null) {
            it = new EmptyIterator();
        } else {
            it = envVars.entrySet().iterator();
        }
        return it;
    }

    public boolean getUseStderrInErrorMessages() {
        return useStderrInErrorMessages;
    }

    public void setAppendEnvVars(boolean append) {
        appendEnvVars = append;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setUseStderrInErrorMessages(boolean useStderr) {
        this.useStderrInErrorMessages = useStderr;
    }

    /**
     * Iterator with no elements: hasNext is false, next throws NoSuchElementException and remove
     * throws UnsupportedOperationException.
     */
    static class EmptyIterator implements Iterator {
        public boolean hasNext() {
            return false;
        }

        public Object next() throws NoSuchElementException {
            throw new NoSuchElementException();
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }
}
