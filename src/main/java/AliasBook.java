/** The aliases held in the user preferences, as MailFrame looks them up. */
class AliasBook {
    MailFrame frame;

    AliasBook(MailFrame f) {
        frame = f;
    }

    void lookup(String name, AliasCallback callback) {
        callback.aliasFound(name, frame.prefs.getAlias(name));
    }

    boolean contains(String name) {
        return frame.prefs.getAlias(name) != null;
    }

    void reload() {
        // the aliases are read from frame.prefs on every call
    }

    int size() {
        return frame.prefs.aliases.size();
    }
}
