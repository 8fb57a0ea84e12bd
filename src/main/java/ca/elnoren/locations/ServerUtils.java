package ca.elnoren.locations;

public class ServerUtils {

    public static final String SERVER_URL = "http://locations.example";
}
