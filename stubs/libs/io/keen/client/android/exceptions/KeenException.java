// Stand-in for the Keen IO Android client's io.keen.client.android.exceptions.KeenException.
package io.keen.client.android.exceptions;

public class KeenException extends Exception {
}
