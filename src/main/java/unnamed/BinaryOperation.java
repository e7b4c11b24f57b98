/*
 * Function taking two Objects and returning an Object.
 */
package unnamed;

public interface BinaryOperation {
	public Object invoke(Object left, Object right);
}
