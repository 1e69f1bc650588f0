package br.com.telletec.taxion.model;

/**
 * saveConfig takes an initialization vector and returns a long whose meaning the implementation
 * defines.
 */
public interface IneConfig {

	ClsConfig getConfig();
	long saveConfig(String initialization);
	boolean deleteTableConfig();
	
}
