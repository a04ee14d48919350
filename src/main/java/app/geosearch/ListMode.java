/*
 * Four list modes; their declared order gives ordinals 0 to 3.
 */
package app.geosearch;

public enum ListMode {
	Saved,
	First50,
	ByOneLetter,
	All;

}
