package valvadex.example;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A small application like a user's, to run under the agent: embedded Tomcat with a filter,
 * a servlet that answers (/hello), one that throws (/fail), and the default servlet (404 for
 * anything else).
 */
public class ExampleApp {

	public static void main(String[] args) throws Exception {
		startTomcat(8080);
		System.out.println("Tomcat on http://localhost:8080/hello, /fail");
		Thread.currentThread().join();
	}

	public static Tomcat startTomcat(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		Context ctx = tomcat.addContext("", tomcat.getServer().getCatalinaBase().getPath());
		Tomcat.addServlet(ctx, "hello", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.getWriter().print("hello");
			}
		});
		ctx.addServletMappingDecoded("/hello", "hello");
		Tomcat.addServlet(ctx, "fail", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
				throw new ServletException("boom");
			}
		});
		ctx.addServletMappingDecoded("/fail", "fail");
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		FilterDef filter = new FilterDef();
		filter.setFilterName("pass");
		filter.setFilter((Filter) (req, res, chain) -> chain.doFilter(req, res));
		ctx.addFilterDef(filter);
		FilterMap map = new FilterMap();
		map.setFilterName("pass");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}
}
