package edu.garvodor.hcs.ppw.pdm;

/**
 * A programming model, such as "upc", "shmem" or "mpi".
 */
public interface LanguageData {
	public String getName();
}
