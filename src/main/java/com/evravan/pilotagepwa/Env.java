package com.evravan.pilotagepwa;

import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;

import java.util.HashMap;
import java.util.Map;

public class Env {
    public static String applicationURL = "https://app.pilot.example";

    /**
     * Configuration des URL pour les webservices REST
     */
    public static Map<String, String> envsURL = new HashMap<String, String>();

    /**
     * Chemin pour les requetes HTTP emises par le navigateur
     */
    public static String apiURL = "/api";

    /**
     * Port du websocket
     */
    public static Integer WebsocketPort = 8080;

    /**
     * Intervalle du heartbeat du websocket (ms)
     */
    public static Integer HeartBeatInterval = 10000;

    /**
     * Mode du serveur Websocket
     */
    public static RaWebSocketServer.RaWebSocketServerMode serverMode = RaWebSocketServer.RaWebSocketServerMode.LAN;

    /**
     * Port du serveur UDP
     */
    public static Integer UDPPort = 8886;

    /**
     * Timeout du serveur UDP
     */
    public static Integer UDPTimeout = 2000;

    /**
     * Configuration des différents environnements de la plateforme
     */
    public static void setUp() {
        Env.envsURL.put("prod", "https://api.pilot.example");
        Env.envsURL.put("dev", "https://devportal.pilot.example");
        Env.envsURL.put("test", "https://testportal.pilot.example");
        Env.envsURL.put("local", "http://localhost:4173");
    }
}
