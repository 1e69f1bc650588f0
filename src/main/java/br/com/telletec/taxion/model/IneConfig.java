package br.com.telletec.taxion.model;

/**
 * saveConfig takes a token and returns a long whose meaning the implementation defines.
 */
public interface IneConfig {

	ClsConfig getConfig();
	long saveConfig(String token);
	boolean deleteTableConfig();
	
}
