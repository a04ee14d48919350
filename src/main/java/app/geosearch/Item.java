/*
 * Serializable record holding a label, a value and an integer rank.
 */
package app.geosearch;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Item implements Serializable {
        
        public String label;
        public String value;
        public int rank;
        
}
