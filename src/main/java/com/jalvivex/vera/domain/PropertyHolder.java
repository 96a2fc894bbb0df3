package com.jalvivex.vera.domain;

import com.jalvivex.vera.sections.BaseSectionAdapter;

import java.util.Map;

/**
 * handle Map properties
 */
public interface PropertyHolder extends BaseSectionAdapter.Item {

	/**
	 * get properties map associated with this domain
	 * 
	 * @return Map of properties
	 */
	public Map<String, Object> getProperties();

}
