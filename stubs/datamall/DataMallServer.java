/*
 * Stand-in for LTA DataMall's BusArrivalv2 service (datamall2.mytransport.sg), which can't be reached
 * from here. It computes the next three arrivals of each service at a stop for the current Singapore
 * time from timetable.txt beside this file, and answers in the shape the app reads.
 *
 * Start: java stubs/datamall/DataMallServer.java [port] [timetable]   (port 80 on 127.0.0.1 by default)
 */
package datamall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves BusArrivalv2 requests on localhost. It reads the stop code, works out the next three
 * departures of each matching timetable service from the current Singapore time, and writes them
 * as JSON. Unlike DataMall, the times come from a fixed timetable rather than from live buses.
 */
public class DataMallServer {

    static final ZoneId SINGAPORE = ZoneId.of("Asia/Singapore");
    static final DateTimeFormatter ARRIVAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** One timetable line: stop,service,operator,first,last,headway minutes,load,feature. */
    static class Service {
        String stop, serviceNo, operator, load, feature;
        LocalTime first, last;
        int headway;

        Service(String line) {
            String[] f = line.split(",", -1);
            stop = f[0].trim();
            serviceNo = f[1].trim();
            operator = f[2].trim();
            first = LocalTime.parse(f[3].trim());
            last = LocalTime.parse(f[4].trim());
            headway = Integer.parseInt(f[5].trim());
            load = f[6].trim();
            feature = f[7].trim();
        }

        /**
         * Up to three arrivals from now on. A service day starts at the first bus and ends at the
         * last one, the next day when the last is not after the first; yesterday's day may still run.
         */
        List<ZonedDateTime> nextArrivals(ZonedDateTime now) {
            List<ZonedDateTime> arrivals = new ArrayList<>();
            for (int day = -1; day <= 0 && arrivals.size() < 3; day++) {
                ZonedDateTime start = now.toLocalDate().plusDays(day).atTime(first).atZone(SINGAPORE);
                ZonedDateTime end = now.toLocalDate().plusDays(day).atTime(last).atZone(SINGAPORE);
                if (!end.isAfter(start)) end = end.plusDays(1);
                for (ZonedDateTime bus = start; !bus.isAfter(end) && arrivals.size() < 3; bus = bus.plusMinutes(headway)) {
                    if (!bus.isBefore(now)) arrivals.add(bus);
                }
            }
            return arrivals;
        }
    }

    final List<Service> timetable = new ArrayList<>();

    DataMallServer(String timetableFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(timetableFile), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) timetable.add(new Service(line));
        }
    }

    /** Starts the server on 127.0.0.1 at the given port and returns it. */
    public static HttpServer start(int port, String timetableFile) throws IOException {
        DataMallServer dataMall = new DataMallServer(timetableFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ltaodataservice/BusArrivalv2", dataMall::busArrival);
        server.start();
        return server;
    }

    /**
     * Ignores the AccountKey header and any ServiceNo filter, both of which the real service
     * reads, and answers with every service at the stop.
     */
    void busArrival(HttpExchange exchange) throws IOException {
        String stop = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("BusStopCode=")) {
                    stop = URLDecoder.decode(pair.substring("BusStopCode=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        ZonedDateTime now = ZonedDateTime.now(SINGAPORE);
        StringBuilder services = new StringBuilder();
        for (Service service : timetable) {
            if (!service.stop.equals(stop)) continue;
            List<ZonedDateTime> arrivals = service.nextArrivals(now);
            if (services.length() > 0) services.append(',');
            services.append("{\"ServiceNo\":").append(quote(service.serviceNo))
                    .append(",\"Operator\":").append(quote(service.operator));
            String[] names = {"NextBus", "NextBus2", "NextBus3"};
            for (int i = 0; i < names.length; i++) {
                boolean running = i < arrivals.size();
                // Latitude and Longitude stay blank and VisitNumber is fixed at 1, where DataMall
                // reports live bus positions.
                services.append(",\"").append(names[i]).append("\":{\"EstimatedArrival\":").append(quote(running ? ARRIVAL.format(arrivals.get(i)) : ""))
                        .append(",\"Latitude\":\"\",\"Longitude\":\"\",\"VisitNumber\":").append(quote(running ? "1" : ""))
                        .append(",\"Load\":").append(quote(running ? service.load : ""))
                        .append(",\"Feature\":").append(quote(running ? service.feature : ""))
                        .append('}');
            }
            services.append('}');
        }
        if (services.length() == 0) {
            String why = stop.isEmpty() ? "BusStopCode is required." : "No bus service found for bus stop " + stop + ".";
            reply(exchange, 404, "{\"odata.error\":{\"code\":\"\",\"message\":{\"lang\":\"en-US\",\"value\":" + quote(why) + "}}}");
        } else {
            reply(exchange, 200, "{\"BusStopCode\":" + quote(stop) + ",\"Services\":[" + services + "]}");
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String file = args.length > 1 ? args[1] : "stubs/datamall/timetable.txt";
        start(port, file);
        System.out.println("DataMall stand-in on 127.0.0.1:" + port);
    }
}
