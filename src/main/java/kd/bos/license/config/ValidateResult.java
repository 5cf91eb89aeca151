/*
 * Serializable result type with no fields or methods of its own.
 */
package kd.bos.license.config;

import java.io.Serializable;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
