/** Receives the result of an AliasBook lookup (addresses null when not found). */
interface AliasCallback {
    void aliasFound(String name, String addresses);
}
