/*
 * Serves the admin pages under /system/directories for listing, registering, viewing and editing
 * server directories. Each handler takes the request's JspObject from baseContext and, for most
 * handlers, first checks that the site is configured through SiteManager. It then reads or changes
 * directories through the system manager, stores the result or the caught exception on the
 * JspObject, and renders it with buildResponse or buildErrorResponse against a template URI.
 * Registering schedules a Tomcat stop, and editing stops the index service. All literal paths,
 * keys and labels come from the strings table, which the static initializer decodes once when the
 * class loads.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.IndexServiceUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {

    // <editor-fold desc="Fields">
    private String rootUri = strings[17];
    /**
     * Template URIs passed to buildResponse, read from the static strings table; the static
     * initializer has already filled that table before any instance is created.
     */
    private String registerUri = strings[20];
    private String directoryUri = strings[19];
    private String editUri = strings[18];
    // </editor-fold>

    // <editor-fold desc="Resource methods">
    /**
     Obtains a list of directories configured for this portal.
     <p/>
     Parameters:
     <p/>
     There are no parameters for this operation.
     @return the response
     @throws java.net.URISyntaxException
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        // The same JspObject carries breadcrumbs, the payload and, on failure, the exception, so
        // each handler fills it before building the response.
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        // Only URISyntaxException becomes an error response here; any other exception, such as one
        // from assertSiteConfigured, leaves the method.
        try {
            SiteManager.getInstance().assertSiteConfigured();
            ServerDirectory[] serverDirectories = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
            // Wraps every registered directory as a list, together with one entry from the decoded
            // table, into the single object the list view renders.
            ServerDirectoryInfos sdis = new ServerDirectoryInfos(Arrays.asList(serverDirectories), strings[15]);
            jspObject.setObject(sdis);
            URI uri = new URI(rootUri);
            // A null entity tag is passed for this data view, unlike the form pages, which pass an
            // EntityTag.
            return buildResponse(null, uri, jspObject).build();
        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     Obtains a form for registering a directory with this portal.
     <p/>
     Parameters:
     <p/>
     There are no parameters for this operation.
     @return the response
     @throws java.net.URISyntaxException
     */
    @Path("/register")
    @GET
    public Response getRegisterDirectory() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Marks the form as accepting POST only before the response is built.
            jspObject.setObject(AdminMacros.postOnlyRequest());
            // Adds a breadcrumb whose link joins the context path with two table entries.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[12] + strings[11], strings[10]);
            URI uri = new URI(registerUri);
            String entityTag = "";
            return buildResponse(new EntityTag(entityTag), uri, jspObject).build();
        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     Registers a directory with this portal.
     <p/>
     Parameters:
     <p/>
     name - A name for the server directory. physicalPath - A file system path to the directory. directoryType - The type of directory being registered.
     description - A description of the directory.
     @return the response
     @throws java.net.URISyntaxException
     @throws com.esri.arcgis.portal.admin.core.site.SiteCreationException
     */
    @Path("/register")
    @POST
    public Response registerDirectory(@FormParam("name") String name,
            @FormParam("physicalPath") String physicalPath,
            @FormParam("directoryType") String directoryType,
            @FormParam("description") String description) throws URISyntaxException, SiteCreationException {
        // Unlike the GET handlers, this POST handler adds no breadcrumbs, since its result is
        // either a redirect or the rendered operation result.
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // All four form values pass through sanitize before any of them reaches the directory
            // model.
            name = sanitize(name);
            physicalPath = sanitize(physicalPath);
            directoryType = sanitize(directoryType);
            description = sanitize(description);

            // ServerDirectoryType.valueOf throws IllegalArgumentException when the type text names
            // no constant; the broad catch below turns that into an error response, and nothing is
            // registered.
            ServerDirectory serverDir = new ServerDirectory(name, physicalPath, ServerDirectoryType.valueOf(directoryType));
            serverDir.setDescription(description);
            SiteManager.getInstance().getSystemManager().registerServerDirectory(serverDir);
            // Stop the server asynchronously once the directory is registered
            TomcatController tomcatController = new TomcatController();
            tomcatController.stopServerAynchronously(10000L);

            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            // Adds a fixed numeric field, 10, to the success object under a key from the table.
            jsonObject.put(strings[13], 10);
            jspObject.setObject(jsonObject);
            // HTML clients get a 303 See Other redirect, so a browser refresh does not resubmit
            // the form. Other formats render the success object against the root template.
            if (baseContext.getFormat() == Format.HTML) {
                URI uri = new URI(strings[14]);
                return Response.seeOther(uri).build();
            }
            URI uri = new URI(rootUri);
            return buildResponse(null, uri, jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     Obtains information about a registered directory.
     <p/>
     Parameters:
     <p/>
     There are no parameters for this operation.
     @param name
     Directory name
     @return the response
     @throws java.net.URISyntaxException
     */
    @Path("/{name}")
    @GET
    public Response getDirectory(
            @PathParam("name") String name) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // A lookup that returns null is turned into ResourceNotFoundException, which the catch
            // below renders like any other failure.
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(directory);
            // The breadcrumb for this directory uses the raw path name as both its link suffix and
            // its label.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[16] + name, name);
            URI uri = new URI(directoryUri);
            return buildResponse(null, uri, jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     Obtains a form for editing a registered directory.
     <p/>
     Parameters:
     <p/>
     There are no parameters for this operation.
     @param name
     Directory name
     @return the response
     @throws java.net.URISyntaxException
     */
    @Path("/{name}/edit")
    @GET
    public Response getEditDirectory(
            @PathParam("name") String name) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            // This object is replaced by the directory a few lines below when the lookup succeeds.
            // If the lookup throws first, the catch replaces it with the exception.
            jspObject.setObject(AdminMacros.postOnlyRequest());
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(directory);
            // Two crumbs are added: one that links back to this directory and one that links to
            // its edit form.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[5] + name, name);
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[4] + name + "/" + strings[2], strings[3]);
            URI uri = new URI(editUri);
            String entityTag = "";
            return buildResponse(new EntityTag(entityTag), uri, jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     Edits a registered directory.
     <p/>
     Parameters:
     <p/>
     physicalPath - A file system path to the directory. description - An optional description of the directory.
     @param name
     Directory name
     @return the response
     @throws java.net.URISyntaxException
     */
    @Path("/{name}/edit")
    @POST
    public Response editDirectory(
            @PathParam("name") String name,
            @FormParam("physicalPath") String directoryPath,
            @FormParam("description") String description) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Only the path and description can change; the name from the URL selects the
            // directory and is not itself altered.
            directoryPath = sanitize(directoryPath);
            description = sanitize(description);
            ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
            if (directory == null) {
                throw new ResourceNotFoundException();
            }
            // The path is always replaced, while the description is kept unless the submitted
            // value is non-null and non-empty, so a blank field leaves the old description in
            // place.
            directory.setDirectoryPath(directoryPath);
            if (description != null && !description.isEmpty()) {
                directory.setDescription(description);
            }
            // The changed object is passed back to editDirectory to persist it, and the index
            // service is stopped only after that call returns normally.
            SiteManager.getInstance().getSystemManager().editDirectory(directory);
            // Stop the index service once the directory is edited
            IndexServiceUtil.stopServer(PathFinder.getIndexServiceDir());

            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[1], 10);
            jspObject.setObject(jsonObject);
            // Same split as in registration: HTML gets a See Other redirect to a table entry, and
            // other formats render the success object.
            if (baseContext.getFormat() == Format.HTML) {
                URI uri = new URI(strings[0]);
                return Response.seeOther(uri).build();
            }
            URI uri = new URI(rootUri);
            return buildResponse(null, uri, jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }
    // </editor-fold>
    /**
     * Not a rest operation, Builds breadcrumbs for the current resource.
     */
    @Override
    public void buildResourceBreadcrumbs() {
        // GET handlers call this before adding their own crumbs, so every page shares these two
        // base entries.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[9], strings[7]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[6], strings[8]);
    }

    /**
     * Filled once by the static block below with the decoded forms of the encoded literals,
     * indexed by position.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "rc\0145\006l5\033(\021dy\013.\021h\177\014", "s\177\034)\006bq>'\027dh,$\000nt\0332", "d~\0265", "", ".i\0062\027dwP%\012s\177\0345\014ss\0322L", ".i\0062\027dwP%\012s\177\0345\014ss\0322L", ".i\0062\027dwP%\012s\177\0345\014ss\0322", "", "", ".", "",
                ".h\032&\012rn\0323", ".i\0062\027dwP%\012s\177\0345\014ss\0322", "s\177\034)\006bq>'\027dh,$\000nt\0332", "rc\0145\006l5\033(\021dy\013.\021h\177\014", "es\015$\000uu\015(\006r", ".i\0062\027dwP%\012s\177\0345\014ss\0322L", "", "", "", ""
        };
        // Each decoded value keeps the length and index of its encoded source, so an empty encoded
        // entry decodes to an empty string.
        String[] values = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // XOR each character with a value chosen by its position
            while (position < chars.length) {
                int key;
                // The key cycles through five values by position. For example, position 7 gives 7
                // % 5 = 2 and so key 127, while position 5 starts the cycle again with key 1.
                switch (position % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 99;
                        break;
                }
                // XOR with the same key reverses itself, so each character is recovered from its
                // encoded form in place.
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Interned, so equal decoded values share one String instance.
            values[index] = new String(chars).intern();
        }
        strings = values;
    }
}
