// Stand-in for the Keen IO Android client's io.keen.client.android.exceptions.KeenInitializationException.
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {
}
