/*
 * Reads and changes the host's IPv4 routes by running ip through run. run merges ip's error output
 * into its output and waits for it to exit. A nonzero exit, an I/O failure or an interrupt becomes
 * a ConnectorException of type ROUTE_SETUP_ERROR. removeRoute parses the current table with
 * readRoutes and deletes the matching entries, while addRoute first turns the dotted mask into a
 * prefix length. The class holds no state but its logger, so its calls need no order.
 */
package de.zentarel.ticonnector.sysconfig;

import de.zentarel.ticonnector.ConnectorException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the IPv4 routing table of this host (Linux) with iproute2's {@code ip} command. Needs root.
 */
public class RouteManager {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Deletes each IPv4 route to the network {@code target}, whatever its prefix length.
     */
    public void removeRoute(@NotNull String target) throws ConnectorException {
        for (RouteInfo route : readRoutes()) {
            if (route.target.equals(target)) {
                log.info("remove route {}", route);
                run("ip", "-4", "route", "del", route.target + "/" + route.maskLength);
            }
        }
    }

    /**
     * Adds the route to {@code target} with the prefix of the dotted {@code mask} via {@code gateway}.
     */
    public void addRoute(@NotNull String target, @NotNull String gateway, @NotNull String mask) throws ConnectorException {
        int maskLength = 0;
        try {
            for (byte b : InetAddress.getByName(mask).getAddress()) {
                maskLength += Integer.bitCount(b & 0xff);
            }
        } catch (IOException e) {
            throw new ConnectorException("Ungültige Netzmaske " + mask, ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, e);
        }
        log.info("add route {}/{} via {}", target, maskLength, gateway);
        run("ip", "-4", "route", "add", target + "/" + maskLength, "via", gateway);
    }

    /**
     * Reads the IPv4 routes of the main table, such as {@code 100.102.0.0/17 via 10.0.0.1 dev eth0 metric 100}.
     */
    @NotNull
    private List<RouteInfo> readRoutes() throws ConnectorException {
        final List<RouteInfo> routes = new ArrayList<>();
        for (String line : run("ip", "-4", "route", "show").split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            final List<String> tokens = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            if (!tokens.get(0).equals("default") && !Character.isDigit(tokens.get(0).charAt(0))) {
                tokens.remove(0); // route type, such as unreachable or blackhole
            }
            // Default routes are never listed, so removeRoute can't delete them.
            if (tokens.isEmpty() || tokens.get(0).equals("default")) {
                continue;
            }
            final String[] destination = tokens.get(0).split("/");
            final int via = tokens.indexOf("via");
            final int metric = tokens.indexOf("metric");
            routes.add(new RouteInfo(destination[0],
                    via >= 0 ? tokens.get(via + 1) : null,
                    destination.length > 1 ? Short.parseShort(destination[1]) : 32,
                    metric >= 0 ? (short) Long.parseLong(tokens.get(metric + 1)) : 0));
        }
        return routes;
    }

    @NotNull
    private String run(@NotNull String... command) throws ConnectorException {
        try {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so ip can't stall on a full pipe, and
            // with the merged stream ip's error text reaches the exception.
            final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new ConnectorException(String.join(" ", command) + " ist gescheitert: " + output.trim(), ConnectorException.ExceptionType.ROUTE_SETUP_ERROR);
            }
            return output;
        } catch (IOException e) {
            throw new ConnectorException(String.join(" ", command) + " ist gescheitert: " + e, ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since catching InterruptedException cleared it.
            Thread.currentThread().interrupt();
            throw new ConnectorException(String.join(" ", command) + " wurde unterbrochen", ConnectorException.ExceptionType.ROUTE_SETUP_ERROR, e);
        }
    }
}
