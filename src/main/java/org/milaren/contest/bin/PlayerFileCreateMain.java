/*
 * Builds a player list file from the player descriptions found as .csv files in one directory.
 * Each file with at least six lines becomes a PlayerData, which PlayerFactory, rooted at the
 * workspace, then accepts or rejects. Each accepted player is written as one "class,name,id" line,
 * and each rejected one is reported on stderr. Default KajiRoleAssignPlayer entries are then
 * appended until the file holds 15 lines.
 */
package org.milaren.contest.bin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.kuramae.torix.util.LineReader;

import org.milaren.contest.PlayerFactory;
import org.milaren.contest.util.PlayerData;
import org.milaren.kajiClient.player.KajiRoleAssignPlayer;

public class PlayerFileCreateMain {

  File dir;
  File workspace;
  public static void main(String[] args) throws IOException {
    File dir = new File(args[0]);
    File workspace = new File(args[1]);
    File playerDataFile = new File(args[2]);
    PlayerFileCreateMain main = new PlayerFileCreateMain(dir, workspace);
    main.createFile(playerDataFile);
  }

  public PlayerFileCreateMain(File dir, File workspace) {
    this.dir = dir;
    this.workspace = workspace;
  }
  public void createFile(File playerDataFile) throws IOException {
    List<PlayerData> playerDataList = new ArrayList<PlayerData>();

    // listFiles gives no set order, so the order of the output lines follows whatever order the
    // file system returns.
    for (File file : dir.listFiles()) {
      if (file.getName().endsWith(".csv")) {
        PlayerData playerData = readPlayerData(file);
        if (playerData != null) {
          playerDataList.add(playerData);
        }
      }
    }
    BufferedWriter bw = new BufferedWriter(new FileWriter(playerDataFile));
    PlayerFactory factory = new PlayerFactory(workspace);
    int playerNum = 0;
    for (PlayerData playerData : playerDataList) {
      if (factory.isEnable(playerData)) {
        bw.append(String.format("%s,%s,%s\n", playerData.getClsPath(), playerData.getName(), playerData.getId()));
        playerNum++;
      } else {
        System.err.printf("Fail to create class %s@%s\n", playerData.getClsPath(), playerData.getId());
      }
    }
    // Fill up to 15 players with the default agent
    int kaji = 0;
    // Pads with default entries only when fewer than 15 players were accepted. For example, 12
    // accepted players get kaji00, kaji01 and kaji02. With 15 or more accepted players, nothing is
    // added.
    while (playerNum < 15) {
      bw.append(String.format("%s,kaji%02d,kaji%02d\n", KajiRoleAssignPlayer.class.getName(), kaji, kaji));
      playerNum++;
      kaji++;
    }
    bw.close();
  }

  private static PlayerData readPlayerData(File file) throws IOException {
    List<String> dataList = new ArrayList<String>();
    for (String line : LineReader.read(file, "UTF-8")) {
      dataList.add(line);
    }
    // A file needs at least six lines. The PlayerData is built from its sixth, third and first
    // lines, in that order. Shorter files give null and are skipped by the caller.
    if (dataList.size() > 5) {
      return new PlayerData(dataList.get(5), dataList.get(2), dataList.get(0));
    } else {
      return null;
    }
  }
}
