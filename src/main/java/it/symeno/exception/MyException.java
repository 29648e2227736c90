/*
 * Checked exception whose four constructors pass any message and cause straight to Exception
 * unchanged.
 */
package it.symeno.exception;

public class MyException extends Exception {

	private static final long serialVersionUID = -7568776410636349857L;

	public MyException() {
	}
	
    public MyException(Throwable e) {
        super(e);
    }

    public MyException(String msg) {
        super(msg);
    }
    
    public MyException(String msg, Throwable e) {
        super(msg, e);
    }
}
