/*
 * Stand-in for the old ORB's internal IOR, which no registry serves: it wraps the host ORB's
 * IOR, reaches its IIOP profile template through getProfile().getTemplate(), and is equal to
 * another wrapper of an equal IOR.
 */
package com.sun.corba.se.internal.core;

import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;

public final class IOR {

	private final com.sun.corba.se.spi.ior.IOR ior;

	public IOR(com.sun.corba.se.spi.ior.IOR ior) {
		this.ior = ior;
	}

	public Profile getProfile() {
		return new Profile();
	}

	public boolean equals(Object other) {
		return other instanceof IOR && ior.equals(((IOR)other).ior);
	}

	public int hashCode() {
		return ior.hashCode();
	}

	/** The IIOP profile of the wrapped IOR. */
	public final class Profile {
		public IIOPProfileTemplate getTemplate() {
			return (IIOPProfileTemplate)ior.getProfile().getTaggedProfileTemplate();
		}
	}
}
