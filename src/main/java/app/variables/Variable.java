package app.variables;

import java.io.Serializable;

/** A variable the user may insert: its name is the first line of a host's "%name\nLabel\nDescription". */
public class Variable implements Serializable {

    private final String name;
    private final String label;

    public Variable(String name, String label) {
        this.name = name.split("\n")[0];
        this.label = label.replace('\n', ' ').trim();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return label;
    }
}
