/*
 * Empty placeholder class with only a no-argument constructor.
 */
package org.selreza.j2mechat;

class ExtDisplayCanvas
{
	public ExtDisplayCanvas() {
	}
}
