/*
 * Concrete context adding nothing; all behaviour comes from BaseContext.
 */
package com.jalnenix.markup;

public final class DefaultContext extends BaseContext { }
