/*
 * Streams a file from a folder's local directory to the client, treating GET and POST alike.
 * resolvePath maps the decoded request URI, optionally under a fixed sub path, onto the folder's
 * local base. doPost checks the optional permission, resolves the path and maps failures to 403,
 * 404, 400 or 204, then sets content type, disposition and length and copies the bytes.
 * getLastModified uses the same path, or the file the request names, for the servlet container's
 * conditional GET handling (none for a file link, whose rules and count apply to every request).
 * Without a folder of its own (/download/<folder>/<path>, /dl/<link id>) it streams the file the
 * request names through RequestFolderContext, as the account or a file link may read it.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.pro.mime.MimeTypeResolver;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Download servlet.
 */
public class FileDownloadServlet extends BaseServlet {

    protected Folder folder;
    protected String subPath;
    private Permission permission;
    private boolean notFoundAsNoContent;

    /**
     * Permission-checked variant: there is no sub path, and a missing file answers 404.
     */
    public FileDownloadServlet(Controller controller, Folder folder,
        Permission permission)
    {
        super(controller);
        this.folder = folder;
        this.permission = permission;
    }

    /**
     * Serves the file the request names (folder and path, or a file link), in the version of the
     * v parameter, inline with inline=true.
     */
    public FileDownloadServlet(Controller controller) {
        super(controller);
    }

    /**
     * @param folder
     *            The folder to look for the file.
     * @param subPath
     *            optional sub path within the local base of the given folder.
     * @param notFoundAsNoContent
     *            if true a not-found download answers HTTP 204 No Content
     *            instead of 404.
     */
    public FileDownloadServlet(Controller controller, Folder folder,
        String subPath, boolean notFoundAsNoContent)
    {
        // Variant without a permission check; a non-null subPath is placed between the folder base
        // and the request URI.
        super(controller);
        this.folder = folder;
        this.permission = null;
        this.subPath = subPath;
        this.notFoundAsNoContent = notFoundAsNoContent;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doPost(req, resp);
    }

    /**
     * Resolves the file to download to a path within the folder's local base.
     * Returns {@code null} if the request does not address a file inside the
     * folder, e.g. if it tries to escape the folder with {@code ..}.
     *
     * @param req
     *            the request, the URI gives the sub path of the file.
     * @return the resolved path, or {@code null} if it is no file of the
     *         folder (or no folder is present).
     */
    protected Path resolvePath(HttpServletRequest req) {
        if (folder == null) {
            return null;
        }
        String subPath;
        try {
            // The whole request URI is decoded, so "+" turns into a space and "%2F" into "/";
            // malformed escapes end in null.
            subPath = URLDecoder.decode(req.getRequestURI(), "UTF-8");
        } catch (IOException | RuntimeException e) {
            logFine("Undecodable request " + req.getRequestURI() + ": " + e);
            return null;
        }
        // Any "..", even inside a name like "a..b", rejects the request before resolution, and
        // doPost then answers 400.
        if (subPath.contains("..")) {
            return null;
        }
        if (subPath.startsWith("/")) {
            subPath = subPath.substring(1);
        }
        subPath = subPath.trim();
        try {
            // For example, with sub path "files" and URI "/a/b.txt" the result is the local base
            // plus files/a/b.txt; invalid path syntax throws InvalidPathException, which is caught
            // below. An absolute path resolves to itself and is refused unless it lies in the base.
            Path resolved = null != this.subPath
                ? folder.getLocalBase()
                    .resolve(Paths.get(this.subPath, subPath))
                : folder.getLocalBase().resolve(subPath);
            return resolved.startsWith(folder.getLocalBase()) ? resolved : null;
        } catch (RuntimeException e) {
            logFine("Bad request to " + subPath + ". " + e);
            return null;
        }
    }

    @Override
    protected long getLastModified(HttpServletRequest request) {
        Path path = resolvePath(request);
        if (folder == null
            && RequestFolderContext.getInstanceFromRequest(request).getFileLink() == null)
        {
            FileInfo fileInfo = getFileInfo(request);
            path = fileInfo == null || fileInfo.isDiretory() ? null
                : requestedFile(fileInfo, request.getParameter("v"));
        }
        if (path == null || Files.notExists(path)) {
            return -1;
        }
        try {
            // Truncated to whole seconds, e.g. 12345 ms becomes 12000, because HttpServlet
            // compares the value with If-Modified-Since, which has second resolution; -1 (no
            // date, so the request is served) is returned for a missing or unreadable file.
            return (Files.getLastModifiedTime(path).toMillis() / 1000) * 1000;
        } catch (IOException e) {
            logInfo(e.getMessage());
            return -1;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Permission is checked before the folder and the path, so an unauthorised caller gets 403
        // even for a missing file.
        if (permission != null && !hasPermission(permission)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String subPath = req.getRequestURI();
        Path path;
        if (folder == null) {
            path = resolveRequestFile(req, resp);
            if (path == null) {
                return;
            }
        } else {
            path = resolvePath(req);
            if (path == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }

        if (Files.notExists(path)) {
            // Optionally answer 204 instead of 404
            resp.sendError(notFoundAsNoContent
                ? HttpServletResponse.SC_NO_CONTENT
                : HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (isFiner()) {
            logFiner("downloading: " + subPath);
        }

        // The MIME type is looked up from the name of the requested file (a link or an archived
        // version has none in the URI); unknown types fall back to application/octet-stream.
        String fileName = folder == null ? RequestFolderContext.getInstanceFromRequest(req)
            .getFileInfo().getFilenameOnly() : path.getFileName().toString();
        String mimeType = MimeTypeResolver.getMimeType(fileName);
        if (mimeType != null) {
            resp.setContentType(mimeType);
        } else {
            resp.setContentType("application/octet-stream");
        }
        resp.setHeader("Connection", "Keep-Alive");
        resp.setHeader("Keep-Alive", "timeout=15, max=200");

        // Only text/plain and requests with inline=true are left inline; every other type is sent
        // as an attachment named after the resolved file.
        if (!"text/plain".equalsIgnoreCase(resp.getContentType())
            && !"true".equalsIgnoreCase(req.getParameter("inline"))) {
            resp.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
                + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20").replace("*", "%2A"));
        }
        resp.setContentLengthLong(Files.size(path));

        resp.setCharacterEncoding("UTF-8");

        // Copy errors are only logged, since headers and part of the body may already be sent and
        // no error status can follow.
        try (OutputStream outputStream = resp.getOutputStream()) {
            StreamUtils.copyToStream(path, outputStream);
        } catch (IOException e) {
            logFine("Unable to complete download of file "
                    + path.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }

    /**
     * The file the request names, if the account may read it or a file link admits it (its
     * validity, download limit, permission and password rules); a link download is counted. With
     * the parameter v, that version of the file from the archive.
     *
     * @return the file on disk, null if the request was answered with a refusal.
     */
    private Path resolveRequestFile(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        FileInfo fileInfo = getFileInfo(req);
        FileLink link = RequestFolderContext.getInstanceFromRequest(req).getFileLink();
        if (fileInfo == null || fileInfo.isDiretory()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        if (link != null && !FileLinkPage.admits(getController(), link, req)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        Path path = requestedFile(fileInfo, req.getParameter("v"));
        if (path == null || !Files.isRegularFile(path)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        if (link != null) {
            link.countDownload();
            getDAOProvider().getFileLinkDAO().store(link);
        }
        return path;
    }

    /** The file on disk, or with a version other than the current one that archived version. */
    private Path requestedFile(FileInfo fileInfo, String version) {
        Folder fileFolder = fileInfo.getFolder(getController().getFolderRepository());
        Path path = fileFolder.getDiskFile(fileInfo);
        if (StringUtils.isNotBlank(version)
            && !version.trim().equals(String.valueOf(fileInfo.getVersion())))
        {
            path = null;
            for (FileInfo archived : fileFolder.getFileArchiver().getArchivedFilesInfos(fileInfo)) {
                if (version.trim().equals(String.valueOf(archived.getVersion()))) {
                    path = fileFolder.getFileArchiver().getArchivedFile(archived);
                }
            }
        }
        return path;
    }
}
