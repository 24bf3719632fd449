/*
 * Runtime-retained javax.inject qualifier; it marks which same-typed binding an injection point
 * receives.
 */
package com.brivivel.android.app.annotations;

import java.lang.annotation.Retention;

import javax.inject.Qualifier;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

@Qualifier
@Retention(RUNTIME)
public @interface ApiKey {
}
