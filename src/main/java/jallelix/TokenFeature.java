/*
 * Immutable integer key/value pair with value equality, ordering by key then value, and Java
 * serialization.
 */
package jallelix;

import java.io.Serializable;

public class TokenFeature implements Comparable<TokenFeature>, Serializable {

	private static final long serialVersionUID = -7990876386884399093L;
	private int key;
    private int val;
    public TokenFeature(int key, int val) {
        this.key = key;
        this.val = val;
    }
    public int getKey() {
        return key;
    }
    
    public int getVal() {
        return val;
    }
    
    /**
     * For key 2, val 3 this gives 2003; distinct pairs such as (1, 1000) and (2, 0) share a hash,
     * which equals still tells apart.
     */
    public int hashCode() {
        return key * 1000 + val;
    }

    /**
     * Consistent with equals: returns 0 exactly when both key and val match.
     */
    public int compareTo(TokenFeature lf) {
        if (this.key < lf.key) {
            return -1;
        } else if (this.key > lf.key) {
            return 1;
        } else {
            if (this.val < lf.val) {
                return -1;
            } else if (this.val > lf.val) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TokenFeature) {
            TokenFeature lf = (TokenFeature) o;
            if (this.key == lf.key && this.val == lf.val) {
                return true;
            }
            return false;
        }

        return false;
    }

}
