package com.talrero.blaze.deployer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers for deploying rules packages.
 */
public class WmDeployerUtils {
	/**
	 * The file's bytes.
	 */
	public static byte[] getFileAsByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
