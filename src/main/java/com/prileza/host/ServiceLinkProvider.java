/*
 * Source of ServiceLink objects; when stored in ServiceLinkFactory.provider, it replaces
 * ServiceLinkImpl for every new link.
 */
package com.prileza.host;

public interface ServiceLinkProvider
{
	ServiceLink createLink();
}
