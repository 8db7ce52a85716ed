/*
 * Loads a player class from that player's own jar folder under a shared library directory and
 * instantiates it. Each load builds a fresh URLClassLoader over the jars found recursively in
 * libDir/<id>, parented to the system class loader, so each call yields a separately loaded class
 * while application classes stay reachable. The class is checked to be a concrete Player and
 * test-instantiated before it is returned, so construction errors surface as
 * ContestRuntimeException.
 */
package org.milaren.contest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.milaren.common.data.Player;
import org.milaren.contest.util.PlayerData;

public class PlayerFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	private File libDir;

	public PlayerFactory(File libDir) throws IOException {
		this.libDir = libDir;
	}

	public Player createPlayer(PlayerData playerData)
			throws InstantiationException, IllegalAccessException, IOException {
		// loadPlayerClass already built one instance as a trial; this builds a second one, which
		// is the one returned.
		Class<Player> playerClass = loadPlayerClass(playerData);
		Player player = playerClass.newInstance();
		return player;
	}

	public Class<Player> loadPlayerClass(PlayerData playerData)
			throws IOException {
		List<URL> urlList = new ArrayList<URL>();
		File playerLibDir = new File(String.format("%s/%s", libDir,
				playerData.getId()));
		if (playerLibDir.exists()) {
			urlList.addAll(loadJar(playerLibDir, true));
		}
		URLClassLoader classLoader = URLClassLoader.newInstance(urlList.toArray(new URL[0]),ClassLoader.getSystemClassLoader());
		try {
			@SuppressWarnings("unchecked")
			Class<Player> cls = (Class<Player>) Class.forName(
					playerData.getClsPath(), true, classLoader);
			if (!Player.class.isAssignableFrom(cls)
					|| (cls.getModifiers() & Modifier.ABSTRACT) != 0) {
				throw new ContestRuntimeException(cls + " is not Player Class");
			}
			// Trial construction: a missing no-arg constructor or a throwing constructor is
			// rewrapped here instead of reaching createPlayer.
			try {
				cls.newInstance();
			} catch (InstantiationException e) {
				throw new ContestRuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new ContestRuntimeException(e);
			}
			return cls;
		} catch (ClassNotFoundException e) {
			throw new ContestRuntimeException(e);
		}
	}

	/**
	 * Collects URLs of .jar files under currentDir, descending into every subdirectory when
	 * isReadSubDir is set; a missing directory yields an empty list.
	 */
	protected static List<URL> loadJar(File currentDir, boolean isReadSubDir)
			throws MalformedURLException {
		List<URL> urlList = new ArrayList<URL>();
		if (!currentDir.exists())
			return urlList;
		for (final File file : currentDir.listFiles()) {
			if (file.isDirectory() && isReadSubDir) {
				urlList.addAll(loadJar(file, true));
			}

			// Jars whose names start with "milaren-" are never added.
			if (file.getName().endsWith(".jar")
					&& !file.getName().startsWith("milaren-")) {
				urlList.add(file.toURI().toURL());
			}
		}
		return urlList;
	}

	public File getLibDir() {
		return libDir;
	}

	/**
	 * Reports whether a full load and instantiation succeeds; any failure gives false, and only
	 * throwables not matched by an earlier catch, such as errors, are printed.
	 */
	public boolean isEnable(PlayerData playerData) {
		try {
			createPlayer(playerData);
			return true;
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (IOException e) {
		} catch (ContestRuntimeException e) {
		} catch (Exception e) {
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
