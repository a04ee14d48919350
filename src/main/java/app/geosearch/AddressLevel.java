/*
 * Three address levels, declared as City, Street, House, with ordinals 0 to 2.
 */
package app.geosearch;

public enum AddressLevel {
	City,
	Street,
	House;
}
