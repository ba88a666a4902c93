/*
 * Builds one Tomcat context description for each deployable web context of each extension, in
 * extension build order, from the platform configuration and the Ant project's properties.
 * getExtensionsTomcatContextInfo decides which extensions and tenants get a context and which web
 * root each uses. createTomcatContext then assembles the TomcatContext element tree: document
 * base, Loader, JarScanner, optional JNDI resource links, and attributes or nested elements taken
 * from extension-prefixed properties. Paths are made either absolute or relative to
 * ${PLATFORM_HOME} through buildRelativePath. The project and platform config are fixed at
 * construction and only read afterwards.
 */
package de.hybris.ant.taskdefs;

import de.hybris.ant.taskdefs.internal.context.Element;
import de.hybris.ant.taskdefs.internal.context.TomcatContext;
import de.hybris.bootstrap.config.AbstractExtensionModule;
import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.TenantInfo;
import de.hybris.bootstrap.config.WebExtensionModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;

public class ExtensionTomcatContextInfoProvider {
    private final Project project;
    private final PlatformConfig platformConfig;

    public ExtensionTomcatContextInfoProvider(final Project project, final PlatformConfig platformConfig) {
        this.project = project;
        this.platformConfig = platformConfig;
    }

    /**
     * Returns a LinkedList of contexts in build order. The absolute flag picks absolute paths over
     * ${PLATFORM_HOME}-relative ones, and overridingProps only supplies the master tenant's web
     * root. For a CORE+ extension with a missing or unknown mode, an IllegalArgumentException from
     * shouldCreateWebContextEntry propagates out.
     */
    public List<TomcatContextInfo> getExtensionsTomcatContextInfo(boolean absolute, Map<String, String> overridingProps) throws BootstrapConfigException {
        final Collection<ExtensionInfo> extensionInfos = platformConfig.getExtensionInfosInBuildOrder();
        List<TomcatContextInfo> webAppContexts = new LinkedList<>();

        Iterator<ExtensionInfo> it = extensionInfos.iterator();

        while (it.hasNext()) {
            ExtensionInfo info = it.next();

            // An external extension gets one context, with a null tenant and the external flag
            // set, mounted at "/" plus its name, e.g. "/foo" for extension foo. No web module or
            // webroot property is consulted.
            if (info.isExternalExtension()) {
                final String externalWebRoot = "/" + info.getName();
                final TomcatContext context = createTomcatContext(info, "master", externalWebRoot, platformConfig, absolute);
                webAppContexts.add(new TomcatContextInfo(null, info.getName(), context, true, externalWebRoot));
            } else {
                WebExtensionModule webmod = null;
                // When an extension declares several web modules the last one in getModules order
                // is used. Extensions without one get no context.
                for (final AbstractExtensionModule o : info.getModules()) {
                    if (o instanceof WebExtensionModule) {
                        webmod = (WebExtensionModule) o;
                    }
                }

                if (webmod != null) {
                    Map<String, TenantInfo> tenantInfos = platformConfig.getTenantInfos();
                    List<String> tenantIds = new ArrayList<>(tenantInfos.size() + 1);
                    tenantIds.add("master");
                    if (!info.isCorePlusExtension()) {
                        // CORE+ extensions does not support tenants
                        tenantIds.addAll(tenantInfos.keySet());
                    }
                    for (String tenantId : tenantIds) {

                        // For "master" the looked-up TenantInfo is not read by
                        // getMappedWebrootIfAvailable. The other ids come from this same map's
                        // keys.
                        TenantInfo tenantInfo = tenantInfos.get(tenantId);
                        String webroot = this.getMappedWebrootIfAvailable(info, webmod, tenantInfo, tenantId,
                                overridingProps);
                        // && binds tighter than ||, so the context is skipped when the webroot is
                        // disabled or missing. It is also skipped when a CORE+ extension's mode
                        // says no local context is needed.
                        if (webroot == null || info.isCorePlusExtension() && !shouldCreateWebContextEntry(info.getName())) {
                            continue;
                        }
                        // if not deploy ws module or ws module is not current
                        // webservice module, do not generate context for it.
                        boolean generateWsContext = getProject().getProperty("webservice.module") == null
                                || "platformwebservices".equals(getProject().getProperty("webservice.module"))
                                || !"platformwebservices".equals(info.getName());

                        // Example: with webservice.module set to a value other than
                        // platformwebservices, only the extension named platformwebservices is
                        // skipped. With it unset, every extension gets its context.
                        if (generateWsContext) {
                            final TomcatContext context = createTomcatContext(info, tenantId, webroot, platformConfig, absolute);
                            webAppContexts.add(new TomcatContextInfo(tenantId, info.getName(), context, false, webroot));
                        }
                    }
                }
            }
        }

        return webAppContexts;
    }


    /**
     * External extensions with a "war" entry in their meta map return early with only path,
     * docBase and extension name set, so they get none of the Loader, JarScanner or resource-link
     * elements below. Other external extensions take the normal path.
     */
    private TomcatContext createTomcatContext(final ExtensionInfo info, String tenantId, String webroot,
                                              PlatformConfig platformConfig, boolean absolute) {

        if (info.isExternalExtension() && info.getMetaMap().get("war") != null) {
            // The docBase is the bin-relative path of custom/<name>, e.g.
            // "${HYBRIS_BIN_DIR}/custom/foo" for extension foo.
            return new TomcatContext(false, "external extension " + info.getName()).setPath(webroot)
                    .setDocBase("${HYBRIS_BIN_DIR}/" + buildRelativePath(platformConfig.getSystemConfig().getBinDir(),
                            new File(platformConfig.getSystemConfig().getBinDir(), "/custom/" + info.getName())))
                    .setExtensionName(info.getName());
        }


        File extensionDirectory = info.getExtensionDirectory();
        String platformHome = absolute ? platformConfig.getPlatformHome().getAbsolutePath() : "${PLATFORM_HOME}";

        String relwebpath;
        // This is true unless the production-context property is "true". An unset property counts
        // as false, so this branch is the default.
        if (isGeneratingContextesForProduction()) {

            if (absolute) {
                relwebpath = extensionDirectory.getAbsolutePath() + "/web/webroot";
            } else {
                // Extensions outside the bin directory are remapped to where they would sit beside
                // the platform. Example: platform home /h/bin/platform and extension foo with no
                // package property give /h/bin/custom/foo, so relwebpath is
                // "${PLATFORM_HOME}/../custom/foo/web/webroot".
                if (isExtensionOutsidePlatform(platformConfig, info)) {
                    extensionDirectory = new File(platformConfig.getPlatformHome().getParentFile(),
                            getRelativeTargetDirForExtension(info.getName()));
                }

                String relative = buildRelativePath(platformConfig.getPlatformHome(), new File(extensionDirectory, "/web/webroot"));
                relwebpath = "${PLATFORM_HOME}/" + relative;
            }
        } else {
            // Extensions under the bin directory keep their real location. Others are taken to
            // live under the bin directory at their target dir.
            if (isExtensionInsideBinDir(extensionDirectory, platformConfig)) {
                relwebpath = platformHome + "/" + buildRelativePath(platformConfig.getPlatformHome(),
                        new File(extensionDirectory, "/web/webroot"));
            } else {
                final File targetExtLocation = new File(platformConfig.getSystemConfig().getBinDir(),
                        getRelativeTargetDirForExtension(info.getName()) + "/web/webroot");
                relwebpath = platformHome + "/" + buildRelativePath(platformConfig.getPlatformHome(), targetExtLocation);
            }

        }

        String appname = "default";
        // The flag comes from adminserver.privileged.extensions, which must be set (see
        // isPrivilledgedExtension).
        final boolean isAdminExtension = this.isPrivilledgedExtension(info.getName());
        final TomcatContext context = new TomcatContext(isAdminExtension, this.getInfoMessage(info, tenantId))
                .setPath(webroot).setDocBase(relwebpath);

        context.setExtensionName(info.getName());

        // Properties "<ext>.tomcat60.context.<attr>" become attributes of the context element
        // itself, e.g. foo.tomcat60.context.reloadable=true sets reloadable="true".
        final Map<String, Object> additionalTomcatContextAttributes = getAdditionalContextAttributesFrom(info);
        for (Map.Entry<String, Object> attribute : additionalTomcatContextAttributes.entrySet()) {
            context.setAttribute(attribute.getKey(), attribute.getValue().toString());
        }

        // Every context gets a Loader carrying platformHome. CORE+ extensions get nothing more on
        // it.
        final Element loader = context.addElement("Loader").setAttribute("platformHome", platformHome);

        if (!info.isCorePlusExtension()) {
            // CORE+ extensions should use simple webappClassloader to behave as other web modules.
            loader.setAttribute("className", "de.hybris.tomcat.HybrisWebappLoader").setAttribute("deployName", appname);
            // With classloader.monitor.enabled true, className is set a second time to the
            // diagnostic loader and webAppName is added. deployName stays as set above.
            if (isClassLoaderMonitoringEnabled()) {
                loader.setAttribute("className", "de.hybris.tomcat.DiagnosticHybrisWebappLoader").setAttribute("webAppName", info.getName());
            }
        }

        addJarScannerIntoTomcatContext(info.getName(), context);

        // for customer production deployment usage we need additional
        // parameters
        // <ResourceLink name="jdbc/hybrisDS" global="hybrisDS"
        // type="javax.sql.DataSource" />

        //1. Check if DB-related JNDI datasource is used
        final String dbJndi = this.getProject().getProperty("db.pool.fromJNDI");
        // Only the presence of db.pool.fromJNDI is tested, not its value. Without db.pool.name the
        // link name is jdbc/hybrisDS and the global is hybrisDS.
        if (dbJndi != null) {
            final String global = this.getProject().getProperty("db.pool.name");

            context.addElementInGroup("ResourceLink").setAttribute("name", "jdbc/" + (global == null ? "hybrisDS" : global))
                    .setAttribute("global", global == null ? "hybrisDS" : global)
                    .setAttribute("type", "javax.sql.DataSource");
        }
        //2. Check if Mail-related JNDI session is used
        final String mailJndi = this.getProject().getProperty("mail.fromJNDI");
        // Only the presence of mail.fromJNDI matters here too. Both the link name and the global
        // are mail/Session.
        if (mailJndi != null) {
            context.addElementInGroup("ResourceLink").setAttribute("name", "mail/Session").
                    setAttribute("global", "mail/Session").setAttribute("type", "javax.mail.Session");
        }

        // For properties "<ext>.tomcat.context.<rest>", the rest is split on dots. Each part but
        // the last names a child element added under the previous one, and the last part is the
        // attribute. Example: foo.tomcat.context.Manager.pathname=x adds Manager with
        // pathname="x". A rest without dots sets an attribute on the context.
        final Map<String, Object> props = this.getPropertiesStartingWith(info.getName() + ".tomcat.context.", true);
        for (Map.Entry<String, Object> property : props.entrySet()) {
            final String[] parts = property.getKey().split("\\.");
            // A rest made only of dots splits into an empty array and is ignored.
            if (parts.length < 1) {
                continue;
            }

            Element element = context;

            for (int i = 0; i < parts.length - 1; ++i) {
                element = element.addElement(parts[i]);
            }

            element.setAttribute(parts[parts.length - 1], property.getValue().toString());
        }

        return context;
    }

    /**
     * Path.startsWith compares whole name elements, so /h/bin2/foo does not count as inside
     * /h/bin.
     */
    private boolean isExtensionOutsidePlatform(PlatformConfig platformConfig, ExtensionInfo info) {
        final Path extensionPath = info.getExtensionDirectory().toPath();
        final Path platformBinPath = platformConfig.getSystemConfig().getBinDir().toPath();

        return !extensionPath.startsWith(platformBinPath);
    }

    /**
     * Always adds a JarScanner with a JarScanFilter. The TLD scan and the pluggability scan each
     * keep Tomcat's default when their enabled property is blank or "true". Any other value turns
     * the default off and sets an explicit list: the standard-jars placeholder, then the core
     * list, then the extension's own list if it is not blank.
     */
    private void addJarScannerIntoTomcatContext(String extName, TomcatContext context) {
        String tldScan = getProject().getProperty(extName + ".tomcat.tld.scan");
        String pluggabilityScan = getProject().getProperty(extName + ".tomcat.pluggability.scan");
        String tldScanEnabled = getProject().getProperty(extName + ".tomcat.tld.default.scan.enabled");
        String pluggabilityScanEnabled = getProject().getProperty(extName + ".tomcat.pluggability.default.scan.enabled");

        final String standardJarsToScan = "${tomcat.util.scan.StandardJarScanFilter.jarsToScan}";


        //JarScanner defaults
        Element jarScanner = context.addElement("JarScanner").addElement("JarScanFilter");

        //Manage tldScan
        if (StringUtils.isBlank(tldScanEnabled) || Boolean.TRUE.equals(Boolean.valueOf(tldScanEnabled))) {
            jarScanner.setAttribute("defaultTldScan", "true");
        } else {
            jarScanner.setAttribute("defaultTldScan", "false");
            String coreTldJars = getProject().getProperty("tomcat.core.tld.scan");
            // Example: core list b.jar and extension list a.jar give
            // "${tomcat.util.scan.StandardJarScanFilter.jarsToScan},b.jar,a.jar".
            jarScanner.setAttribute("tldScan", StringUtils.isNotBlank(tldScan) ? standardJarsToScan + "," + coreTldJars + "," + tldScan : standardJarsToScan + "," + coreTldJars);
        }

        //Manage pluggabilityScan
        if (StringUtils.isBlank(pluggabilityScanEnabled) || Boolean.TRUE.equals(Boolean.valueOf(pluggabilityScanEnabled))) {
            jarScanner.setAttribute("defaultPluggabilityScan", "true");
        } else {
            jarScanner.setAttribute("defaultPluggabilityScan", "false");
            String corePluggabilityJars = getProject().getProperty("tomcat.core.pluggability.scan");
            jarScanner.setAttribute("pluggabilityScan", StringUtils.isNotBlank(pluggabilityScan) ? standardJarsToScan + "," + corePluggabilityJars + "," + pluggabilityScan : standardJarsToScan + "," + corePluggabilityJars);
        }
    }

    private boolean isGeneratingContextesForProduction() {
        return !Boolean.valueOf(getProject().getProperty(SetPlatformProperties.PRODUCTION_GENERATE_CONTEXTES));
    }

    /**
     * Returns the path from fromDir to toFileOrDir with forward slashes and no trailing separator.
     * Both paths are canonicalized and given a trailing slash. fromDir's prefix is then cut back
     * one directory at a time, adding "../" per step, until a case-insensitive match is confirmed
     * by File.equals. Example: /h/bin/platform to /h/bin/custom/foo gives "../custom/foo". With no
     * confirmed prefix the target's canonical path is returned. Canonicalization failures become
     * RuntimeException.
     */
    private static String buildRelativePath(File fromDir, File toFileOrDir) {
        try {
            char sep = '/';
            //handling canonical paths
            String ofrom = fromDir.getCanonicalPath().replace('\\', '/');
            String oto = toFileOrDir.getCanonicalPath().replace('\\', '/');

            //adding separators to dir path
            boolean needSepEndForDirs;
            if (!ofrom.endsWith(File.separator)) {
                ofrom = ofrom + "/";
                needSepEndForDirs = false;
            } else {
                needSepEndForDirs = true;
            }
            boolean otoEndsWithSep;
            if (!oto.endsWith(File.separator)) {
                oto = oto + "/";
                otoEndsWithSep = false;
            } else {
                otoEndsWithSep = true;
            }

            //convert all to lower case (probably doubtful)
            String from = ofrom.toLowerCase();
            String to = oto.toLowerCase();

            StringBuilder path = new StringBuilder(oto.length());
            int fromln = from.length();

            do {
                if (to.regionMatches(0, from, 0, fromln)) {
                    File fromf = new File(ofrom.substring(0, needSepEndForDirs ? fromln : fromln - 1));
                    File tof = new File(oto.substring(0, needSepEndForDirs ? fromln : fromln - 1));
                    if (fromf.equals(tof)) {
                        //we have found the common part
                        path.append(oto.substring(fromln));
                        //but only take on count the last sep if we are not comparing directories
                        if (!otoEndsWithSep) {
                            if (path.length() != 0) {
                                path.setLength(path.length() - 1);
                            }
                        }
                        //cutting the last separator
                        if (path.toString().endsWith("/")) path.setLength(path.length() - 1);
                        return path.toString();
                    }
                }
                path.append("../");
                --fromln;
                while (fromln > 0 && from.charAt(fromln - 1) != '/') {
                    --fromln;
                }
            } while (fromln != 0 || !to.endsWith("/"));

            //cutting the last separator
            oto = oto.substring(0, oto.length() - 1);
            return oto;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the project's property iteration order. With stripPrefix, "foo.tomcat.context.a" under
     * prefix "foo.tomcat.context." is stored as "a".
     */
    private Map<String, Object> getPropertiesStartingWith(String prefix, boolean stripPrefix) {
        Map<String, Object> result = new LinkedHashMap<>();

        for (Map.Entry<String, Object> property : getProject().getProperties().entrySet()) {
            if (property.getKey().startsWith(prefix)) {
                String key = property.getKey();
                if (stripPrefix) {
                    key = key.substring(prefix.length());
                }
                result.put(key, property.getValue());
            }
        }

        return result;
    }

    /**
     * This is a plain substring test on absolute paths, unlike the path-element comparison in
     * isExtensionOutsidePlatform.
     */
    private boolean isExtensionInsideBinDir(File extensionDirectory, PlatformConfig platformConfig) {
        return extensionDirectory.getAbsolutePath().contains(platformConfig.getSystemConfig().getBinDir().getAbsolutePath());
    }

    private Map<String, Object> getAdditionalContextAttributesFrom(ExtensionInfo info) {
        return getPropertiesStartingWith(info.getName() + ".tomcat60.context.", true);
    }

    /**
     * For the master tenant the overridingProps entry "<ext>.webroot" comes first, then the
     * project property of that name, then the web module's own root. Other tenants use their
     * tenant's mapping for the extension. "<disabled>" in any letter case becomes null, which
     * makes the caller skip the context.
     */
    private String getMappedWebrootIfAvailable(ExtensionInfo info, WebExtensionModule webmod, TenantInfo tenantInfo,
                                               String tenantId, Map<String, String> overridingProps) {

        String webroot;
        if ("master".equals(tenantId)) {

            String overridingWebRoot = overridingProps.get(info.getName() + ".webroot");
            if (overridingWebRoot != null) {
                webroot = overridingWebRoot;
            } else {
                webroot = this.getProject().getProperty(info.getName() + ".webroot");
                if (webroot == null) {
                    webroot = webmod.getWebRoot();
                }
            }
        } else {
            webroot = tenantInfo.getWebMapping(info.getName());
        }
        if ("<disabled>".equalsIgnoreCase(webroot)) {
            webroot = null;
        }

        return webroot;
    }

    private boolean isPrivilledgedExtension(String name) {
        // adminserver.privileged.extensions must be set, because a null string makes
        // StringTokenizer throw NullPointerException. Names compare case-insensitively, but tokens
        // are not trimmed.
        final StringTokenizer tokens = new StringTokenizer(this.getProject().getProperty("adminserver.privileged.extensions"),
                ",");
        while (tokens.hasMoreTokens()) {
            if (tokens.nextToken().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String getInfoMessage(ExtensionInfo info, String tenantId) {
        if (info.isCorePlusExtension()) {
            // CORE+ contexts are only created for master, so their message leaves the tenant out.
            return "'" + info.getName() + "' extension's context";
        } else {
            return "'" + info.getName() + "' extension's context for tenant '" + tenantId + "'";
        }
    }

    /**
     * Reads the mode property named by the extension plus COREPLUS_EXTENSION_MODE. ondemand never
     * needs a local context and must name an endpoint, or IllegalArgumentException is thrown.
     * onpremise needs one only when no endpoint is set. embedded always needs one. Any other
     * value, including an unset mode, throws IllegalArgumentException.
     */
    private boolean shouldCreateWebContextEntry(String platformExtensioName) {
        String mode = this.getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_MODE);
        if ("ondemand".equalsIgnoreCase(mode)) {
            String endpoint = this.getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_ENDPOINT);
            if (StringUtils.isNotBlank(endpoint)) {
                return false;
            }

            throw new IllegalArgumentException("There should be defined external end point <" + platformExtensioName
                    + ".endpoint> since extension is in mode 'ondemand'");
        }

        if ("onpremise".equalsIgnoreCase(mode)) {
            String endpoint = this.getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_ENDPOINT);
            if (StringUtils.isNotBlank(endpoint)) {
                return false;
            }

            return true;
        }

        if ("embedded".equalsIgnoreCase(mode)) {
            return true;
        }

        throw new IllegalArgumentException(
                "Unknown mode <" + mode + "> found for extension <" + platformExtensioName + ">");
    }

    /**
     * ext.foo.package=bar gives "/bar/foo". Without it, or when blank, the result is
     * "/custom/foo". The callers' new File(parent, child) still resolves the leading slash under
     * the parent.
     */
    private String getRelativeTargetDirForExtension(final String extName) {
        String packageProperty = getProject().getProperty("ext." + extName + ".package");
        if (StringUtils.isNotBlank(packageProperty)) {
            return "/" + packageProperty + "/" + extName;
        }

        return "/custom/" + extName;
    }

    private boolean isClassLoaderMonitoringEnabled() {
        String monitorEnabledProperty = getProject().getProperty("classloader.monitor.enabled");
        // Surrounding whitespace is trimmed. Unset, or anything other than "true" ignoring case,
        // means disabled.
        return monitorEnabledProperty != null && Boolean.parseBoolean(monitorEnabledProperty.trim());
    }

    private Project getProject() {
        return project;
    }

    /**
     * Pairs a built context with its tenant (null for external extensions), extension name,
     * external flag and web root.
     */
    public static class TomcatContextInfo {
        private final String tenantId;
        private final String extension;
        private final TomcatContext tomcatContext;
        private final boolean external;
        private final String webRoot;

        public TomcatContextInfo(String tenantId, String extension, TomcatContext tomcatContext, boolean external, String webRoot) {
            this.tenantId = tenantId;
            this.extension = extension;
            this.tomcatContext = tomcatContext;
            this.external = external;
            this.webRoot = webRoot;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getExtension() {
            return extension;
        }

        public TomcatContext getTomcatContext() {
            return tomcatContext;
        }

        public boolean isExternal() {
            return external;
        }

        public String getWebRoot() {
            return webRoot;
        }
    }
}
