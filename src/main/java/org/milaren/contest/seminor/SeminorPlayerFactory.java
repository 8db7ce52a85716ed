/*
 * Reads seminar player entries from a UTF-8 file of comma-separated lines, skipping blank lines
 * and keeping file order. Players are built by reflection through one class loader, made in the
 * constructor over the jar URLs that loadJar returns for libDir, with the system class loader as
 * its parent.
 */
package org.milaren.contest.seminor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import jp.ne.kuramae.torix.util.LineReader;

import org.milaren.common.data.Player;
import org.milaren.contest.PlayerFactory;

/**
 * Reads seminar players from lines "classPath,role,name" and builds them from the jars under
 * libDir, else from the class path.
 */
public class SeminorPlayerFactory extends PlayerFactory {

	private static final long serialVersionUID = 1L;

	private List<SeminorPlayerData> playerDataList = new ArrayList<>();
	/**
	 * Not serialized with the factory; it is set once in the constructor.
	 */
	private transient ClassLoader classLoader;

	public SeminorPlayerFactory(File libDir, File playerDataFile) throws IOException {
		super(libDir);
		for (String line : LineReader.read(playerDataFile, "UTF-8")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// The limit -1 keeps trailing empty fields, so "cls,,name" gives an empty role, which
			// SeminorPlayerData treats as no role. A line with fewer than three fields throws
			// ArrayIndexOutOfBoundsException.
			String[] data = line.split(",", -1);
			playerDataList.add(new SeminorPlayerData(data[0].trim(), data[1].trim(), data[2].trim()));
		}
		// Delegation checks the parent first, so a class on the system class path is used before a
		// jar copy with the same name.
		classLoader = URLClassLoader.newInstance(loadJar(libDir, true).toArray(new URL[0]), ClassLoader.getSystemClassLoader());
	}

	/**
	 * @return the players in the order of the file
	 */
	public List<SeminorPlayerData> getPlayerDataList() {
		return playerDataList;
	}

	public Player createPlayer(SeminorPlayerData playerData)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		// Passing true runs the class's static initializers; newInstance needs an accessible
		// no-argument constructor.
		Class<?> cls = Class.forName(playerData.getClassPath(), true, classLoader);
		return (Player) cls.newInstance();
	}
}
