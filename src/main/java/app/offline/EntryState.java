/*
 * Which of an entry's body files exist: none, a partial download, or the complete file.
 */
package app.offline;

public enum EntryState {
	Empty,
	Pending,
	Complete
}
