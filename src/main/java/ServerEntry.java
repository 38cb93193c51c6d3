// one entry of the server list (replies 2, 103 and 157)
final class ServerEntry {
    String name;         // shown in the server list
    String description;  // game-server host
    int id;              // game-server port
    short level;         // server id, sent in 173 and saved as the last server

    ServerEntry(GameScreen screen) {}
}
