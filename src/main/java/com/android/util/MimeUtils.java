/*
 * Builds a two-way lookup table between file-name extensions and MIME type strings, then answers
 * lookups in either direction. A static initializer feeds several hundred extension/type pairs
 * through addMapping, which appends each pair to both maps. It then calls loadTypeTable, which
 * appends pairs read from at most one properties file on disk. Because pairs are appended in call
 * order, getMimeTypeFromExtension returns the first type registered for an extension, and
 * getExtensionFromMimeType returns the first extension registered for a type.
 * getMimeTypesFromExtensions gathers every registered type for a set of extensions. The two maps
 * are shared static state: they are written only while the class initializes and are only read
 * afterwards.
 */
package com.android.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A holder with only static members. The JVM finishes running the static initializer below before
 * the first static method call proceeds, so every public lookup sees the complete table, including
 * any pairs loaded from a file.
 */
public final class MimeUtils {
    /**
     * The forward table maps each extension string to an ArrayList of MIME type strings, kept in
     * the order addMapping received them. Keys have no leading dot and are matched exactly, so
     * "PDF" or ".pdf" miss. Every list holds at least one element, because addMapping creates a
     * list only together with its first entry. Duplicates are kept: torrent, for example, is
     * registered twice.
     */
    private static final Map extensionToTypes = new HashMap();
    /**
     * The reverse table maps each MIME type string to the extensions registered for it, also in
     * call order. addMapping writes both tables on every call, so an extension appears in a type's
     * list exactly as often as that type appears in the extension's list.
     */
    private static final Map typeToExtensions = new HashMap();

    static {
        // Registration order matters. The first addMapping for an extension sets its primary type,
        // and the first addMapping for a type sets its preferred extension. Reordering these
        // lines, or inserting a line above an existing one for the same type or extension, changes
        // what the single-result lookups return. Here application/json is first registered for
        // micfg, so getExtensionFromMimeType("application/json") returns "micfg" and not the
        // "json" registered further down.
        addMapping("micfg", "application/json");
        // This is the first of two identical torrent registrations; the repeat appears later in
        // the block.
        addMapping("torrent", "application/x-bittorrent");
        // This is the first use of application/octet-stream.
        // getExtensionFromMimeType("application/octet-stream") therefore returns "prop", even
        // though many later extensions such as bin, iso and so also map to that type.
        addMapping("prop", "application/octet-stream");
        // Four types are registered for wv in a row, so extensionToTypes holds [audio/wv,
        // application/x-wavpack, audio/wavpack, audio/x-wavpack] for it.
        // getMimeTypeFromExtension("wv") returns only audio/wv, while getMimeTypesFromExtensions
        // returns all four.
        addMapping("wv", "audio/wv");
        addMapping("wv", "application/x-wavpack");
        addMapping("wv", "audio/wavpack");
        addMapping("wv", "audio/x-wavpack");
        addMapping("rmvb", "application/vnd.rn-realmedia-vbr");
        // video/webm is registered before audio/webm, so a webm extension resolves to the video
        // type. Both types map back to webm.
        addMapping("webm", "video/webm");
        addMapping("webm", "audio/webm");
        // ts and m2ts share video/mp2t. That type's extension list becomes [ts, m2ts], so the
        // reverse lookup yields "ts".
        addMapping("ts", "video/mp2t");
        addMapping("m2ts", "video/mp2t");
        // 3gpp is registered before the later 3gp line, which makes "3gpp" the reverse result for
        // video/3gpp.
        addMapping("3gpp", "video/3gpp");
        addMapping("3gpp", "audio/3gpp");
        addMapping("3gpp2", "video/3gpp2");
        addMapping("amr", "audio/amr");
        addMapping("awb", "audio/amr-wb");
        addMapping("ape", "audio/x-monkeys-audio");
        addMapping("flac", "audio/flac");
        addMapping("alac", "audio/alac");
        addMapping("mkv", "video/x-matroska");
        addMapping("mka", "audio/x-matroska");
        addMapping("123", "application/vnd.lotus-1-2-3");
        addMapping("3dml", "text/vnd.in3d.3dml");
        addMapping("3g2", "video/3gpp2");
        addMapping("3gp", "video/3gpp");
        addMapping("a", "application/octet-stream");
        addMapping("aab", "application/x-authorware-bin");
        addMapping("aac", "audio/x-aac");
        addMapping("aam", "application/x-authorware-map");
        addMapping("aas", "application/x-authorware-seg");
        addMapping("abw", "application/x-abiword");
        addMapping("acc", "application/vnd.americandynamics.acc");
        addMapping("ace", "application/x-ace-compressed");
        addMapping("acu", "application/vnd.acucobol");
        addMapping("acutc", "application/vnd.acucorp");
        addMapping("adp", "audio/adpcm");
        addMapping("aep", "application/vnd.audiograph");
        addMapping("afm", "application/x-font-type1");
        addMapping("afp", "application/vnd.ibm.modcap");
        addMapping("ai", "application/postscript");
        addMapping("aif", "audio/x-aiff");
        addMapping("aifc", "audio/x-aiff");
        addMapping("aiff", "audio/x-aiff");
        addMapping("air", "application/vnd.adobe.air-application-installer-package+zip");
        addMapping("ami", "application/vnd.amiga.ami");
        addMapping("apk", "application/vnd.android.package-archive");
        addMapping("application", "application/x-ms-application");
        addMapping("apr", "application/vnd.lotus-approach");
        addMapping("asc", "application/pgp-signature");
        addMapping("asf", "video/x-ms-asf");
        addMapping("asm", "text/x-asm");
        addMapping("aso", "application/vnd.accpac.simply.aso");
        addMapping("asx", "video/x-ms-asf");
        addMapping("atc", "application/vnd.acucorp");
        addMapping("atom", "application/atom+xml");
        addMapping("atomcat", "application/atomcat+xml");
        addMapping("atomsvc", "application/atomsvc+xml");
        addMapping("atx", "application/vnd.antix.game-component");
        addMapping("au", "audio/basic");
        // avi gets eight types, with video/avi first, so that is its forward result. Each of those
        // types gets avi in its own extension list. For image/avi that is the only entry, so the
        // reverse lookup of image/avi returns "avi".
        addMapping("avi", "video/avi");
        addMapping("avi", "audio/avi");
        addMapping("avi", "video/msvideo");
        addMapping("avi", "video/x-msvideo");
        addMapping("avi", "audio/aiff");
        addMapping("avi", "application/x-troff-msvideo");
        addMapping("avi", "video/xmpg2");
        addMapping("avi", "image/avi");
        addMapping("aw", "application/applixware");
        addMapping("azf", "application/vnd.airzip.filesecure.azf");
        addMapping("azs", "application/vnd.airzip.filesecure.azs");
        addMapping("azw", "application/vnd.amazon.ebook");
        addMapping("bat", "application/x-msdownload");
        addMapping("bcpio", "application/x-bcpio");
        addMapping("bdf", "application/x-font-bdf");
        addMapping("bdm", "application/vnd.syncml.dm+wbxml");
        addMapping("bh2", "application/vnd.fujitsu.oasysprs");
        addMapping("bin", "application/octet-stream");
        addMapping("bmi", "application/vnd.bmi");
        addMapping("bmp", "image/bmp");
        addMapping("book", "application/vnd.framemaker");
        addMapping("box", "application/vnd.previewsystems.box");
        addMapping("boz", "application/x-bzip2");
        addMapping("bpk", "application/octet-stream");
        addMapping("btif", "image/prs.btif");
        addMapping("bz", "application/x-bzip");
        addMapping("bz2", "application/x-bzip2");
        addMapping("bzip2", "application/x-bzip2");
        // c is the first text/x-c registration, followed by cc, cpp, cxx, dic, h and hh, so the
        // type maps back to "c".
        addMapping("c", "text/x-c");
        addMapping("c4d", "application/vnd.clonk.c4group");
        addMapping("c4f", "application/vnd.clonk.c4group");
        addMapping("c4g", "application/vnd.clonk.c4group");
        addMapping("c4p", "application/vnd.clonk.c4group");
        addMapping("c4u", "application/vnd.clonk.c4group");
        addMapping("cab", "application/vnd.ms-cab-compressed");
        addMapping("car", "application/vnd.curl.car");
        addMapping("cat", "application/vnd.ms-pki.seccat");
        addMapping("cc", "text/x-c");
        addMapping("cct", "application/x-director");
        addMapping("ccxml", "application/ccxml+xml");
        addMapping("cdbcmsg", "application/vnd.contact.cmsg");
        addMapping("cdf", "application/x-netcdf");
        addMapping("cdkey", "application/vnd.mediastation.cdkey");
        addMapping("cdx", "chemical/x-cdx");
        addMapping("cdxml", "application/vnd.chemdraw+xml");
        addMapping("cdy", "application/vnd.cinderella");
        addMapping("cer", "application/pkix-cert");
        addMapping("cgm", "image/cgm");
        addMapping("chat", "application/x-chat");
        addMapping("chm", "application/vnd.ms-htmlhelp");
        addMapping("chrt", "application/vnd.kde.kchart");
        addMapping("cif", "chemical/x-cif");
        addMapping("cii", "application/vnd.anser-web-certificate-issue-initiation");
        addMapping("cil", "application/vnd.ms-artgalry");
        addMapping("cla", "application/vnd.claymore");
        addMapping("class", "application/java-vm");
        addMapping("clkk", "application/vnd.crick.clicker.keyboard");
        addMapping("clkp", "application/vnd.crick.clicker.palette");
        addMapping("clkt", "application/vnd.crick.clicker.template");
        addMapping("clkw", "application/vnd.crick.clicker.wordbank");
        addMapping("clkx", "application/vnd.crick.clicker");
        addMapping("clp", "application/x-msclip");
        addMapping("cmc", "application/vnd.cosmocaller");
        addMapping("cmdf", "chemical/x-cmdf");
        addMapping("cml", "chemical/x-cml");
        addMapping("cmp", "application/vnd.yellowriver-custom-menu");
        addMapping("cmx", "image/x-cmx");
        addMapping("cod", "application/vnd.rim.cod");
        addMapping("com", "application/x-msdownload");
        // txt is the first text/plain registration, ahead of conf, def, diff, log and others, so
        // getExtensionFromMimeType("text/plain") returns "txt".
        addMapping("txt", "text/plain");
        addMapping("conf", "text/plain");
        addMapping("cpio", "application/x-cpio");
        addMapping("cpp", "text/x-c");
        addMapping("cpt", "application/mac-compactpro");
        addMapping("crd", "application/x-mscardfile");
        addMapping("crl", "application/pkix-crl");
        addMapping("crt", "application/x-x509-ca-cert");
        addMapping("csh", "application/x-csh");
        addMapping("csml", "chemical/x-csml");
        addMapping("csp", "application/vnd.commonspace");
        addMapping("css", "text/css");
        addMapping("cst", "application/x-director");
        addMapping("csv", "text/csv");
        addMapping("cu", "application/cu-seeme");
        addMapping("curl", "text/vnd.curl");
        addMapping("cww", "application/prs.cww");
        addMapping("cxt", "application/x-director");
        addMapping("cxx", "text/x-c");
        addMapping("daf", "application/vnd.mobius.daf");
        addMapping("dataless", "application/vnd.fdsn.seed");
        addMapping("davmount", "application/davmount+xml");
        addMapping("dcr", "application/x-director");
        addMapping("dcurl", "text/vnd.curl.dcurl");
        addMapping("dd2", "application/vnd.oma.dd2+xml");
        addMapping("ddd", "application/vnd.fujixerox.ddd");
        addMapping("deb", "application/x-debian-package");
        addMapping("def", "text/plain");
        addMapping("deploy", "application/octet-stream");
        addMapping("der", "application/x-x509-ca-cert");
        addMapping("dfac", "application/vnd.dreamfactory");
        addMapping("dic", "text/x-c");
        addMapping("diff", "text/plain");
        addMapping("dir", "application/x-director");
        addMapping("dis", "application/vnd.mobius.dis");
        addMapping("dist", "application/octet-stream");
        addMapping("distz", "application/octet-stream");
        addMapping("djv", "image/vnd.djvu");
        addMapping("djvu", "image/vnd.djvu");
        addMapping("dll", "application/x-msdownload");
        addMapping("dmg", "application/octet-stream");
        addMapping("dms", "application/octet-stream");
        addMapping("dna", "application/vnd.dna");
        addMapping("doc", "application/msword");
        addMapping("docm", "application/vnd.ms-word.document.macroenabled.12");
        addMapping("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // docx gets a second type here, and xlsx gets the same type two lines later.
        // application/vnd.openxmlformats therefore lists [docx, xlsx] and maps back to "docx".
        // Each extension's primary type stays the longer one registered just before.
        addMapping("docx", "application/vnd.openxmlformats");
        addMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        addMapping("xlsx", "application/vnd.openxmlformats");
        addMapping("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        addMapping("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        addMapping("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        addMapping("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        addMapping("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        addMapping("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        addMapping("dot", "application/msword");
        addMapping("dotm", "application/vnd.ms-word.template.macroenabled.12");
        addMapping("dp", "application/vnd.osgi.dp");
        addMapping("dpg", "application/vnd.dpgraph");
        addMapping("dsc", "text/prs.lines.tag");
        addMapping("dtb", "application/x-dtbook+xml");
        addMapping("dtd", "application/xml-dtd");
        addMapping("dts", "audio/vnd.dts");
        addMapping("dtshd", "audio/vnd.dts.hd");
        addMapping("dump", "application/octet-stream");
        addMapping("dvi", "application/x-dvi");
        addMapping("dwf", "model/vnd.dwf");
        addMapping("dwg", "image/vnd.dwg");
        addMapping("dxf", "image/vnd.dxf");
        addMapping("dxp", "application/vnd.spotfire.dxp");
        addMapping("dxr", "application/x-director");
        addMapping("ecelp4800", "audio/vnd.nuera.ecelp4800");
        addMapping("ecelp7470", "audio/vnd.nuera.ecelp7470");
        addMapping("ecelp9600", "audio/vnd.nuera.ecelp9600");
        addMapping("ecma", "application/ecmascript");
        addMapping("edm", "application/vnd.novadigm.edm");
        addMapping("edx", "application/vnd.novadigm.edx");
        addMapping("efif", "application/vnd.picsel");
        addMapping("ei6", "application/vnd.pg.osasli");
        addMapping("elc", "application/octet-stream");
        addMapping("eml", "message/rfc822");
        addMapping("emma", "application/emma+xml");
        addMapping("eol", "audio/vnd.digital-winds");
        addMapping("eot", "application/vnd.ms-fontobject");
        addMapping("eps", "application/postscript");
        addMapping("epub", "application/epub+zip");
        addMapping("es3", "application/vnd.eszigno3+xml");
        addMapping("esf", "application/vnd.epson.esf");
        addMapping("et3", "application/vnd.eszigno3+xml");
        addMapping("etx", "text/x-setext");
        addMapping("exe", "application/x-msdownload");
        addMapping("ext", "application/vnd.novadigm.ext");
        addMapping("ez", "application/andrew-inset");
        addMapping("ez2", "application/vnd.ezpix-album");
        addMapping("ez3", "application/vnd.ezpix-package");
        addMapping("f", "text/x-fortran");
        addMapping("f4v", "video/x-f4v");
        addMapping("f77", "text/x-fortran");
        addMapping("f90", "text/x-fortran");
        addMapping("fbs", "image/vnd.fastbidsheet");
        addMapping("fdf", "application/vnd.fdf");
        addMapping("fe_launch", "application/vnd.denovo.fcselayout-link");
        addMapping("fg5", "application/vnd.fujitsu.oasysgp");
        addMapping("fgd", "application/x-director");
        addMapping("fh", "image/x-freehand");
        addMapping("fh4", "image/x-freehand");
        addMapping("fh5", "image/x-freehand");
        addMapping("fh7", "image/x-freehand");
        addMapping("fhc", "image/x-freehand");
        addMapping("fig", "application/x-xfig");
        addMapping("fli", "video/x-fli");
        addMapping("flo", "application/vnd.micrografx.flo");
        addMapping("flv", "video/x-flv");
        addMapping("flw", "application/vnd.kde.kivio");
        addMapping("flx", "text/vnd.fmi.flexstor");
        addMapping("fly", "text/vnd.fly");
        addMapping("fm", "application/vnd.framemaker");
        addMapping("fnc", "application/vnd.frogans.fnc");
        addMapping("for", "text/x-fortran");
        addMapping("fpx", "image/vnd.fpx");
        addMapping("frame", "application/vnd.framemaker");
        addMapping("fsc", "application/vnd.fsc.weblaunch");
        addMapping("fst", "image/vnd.fst");
        addMapping("ftc", "application/vnd.fluxtime.clip");
        addMapping("fti", "application/vnd.anser-web-funds-transfer-initiation");
        addMapping("fvt", "video/vnd.fvt");
        addMapping("fzs", "application/vnd.fuzzysheet");
        addMapping("g3", "image/g3fax");
        addMapping("gac", "application/vnd.groove-account");
        addMapping("gdl", "model/vnd.gdl");
        addMapping("geo", "application/vnd.dynageo");
        addMapping("gex", "application/vnd.geometry-explorer");
        addMapping("ggb", "application/vnd.geogebra.file");
        addMapping("ggt", "application/vnd.geogebra.tool");
        addMapping("ghf", "application/vnd.groove-help");
        addMapping("gif", "image/gif");
        addMapping("gim", "application/vnd.groove-identity-message");
        addMapping("gmx", "application/vnd.gmx");
        addMapping("gnumeric", "application/x-gnumeric");
        addMapping("gph", "application/vnd.flographit");
        addMapping("gqf", "application/vnd.grafeq");
        addMapping("gqs", "application/vnd.grafeq");
        addMapping("gram", "application/srgs");
        addMapping("gre", "application/vnd.geometry-explorer");
        addMapping("grv", "application/vnd.groove-injector");
        addMapping("grxml", "application/srgs+xml");
        addMapping("gsf", "application/x-font-ghostscript");
        addMapping("gtar", "application/x-gtar");
        addMapping("gtm", "application/vnd.groove-tool-message");
        addMapping("gtw", "model/vnd.gtw");
        addMapping("gv", "text/vnd.graphviz");
        // gz is the first application/x-gzip extension. tgz shares that type and is never returned
        // by the reverse lookup.
        addMapping("gz", "application/x-gzip");
        addMapping("h", "text/x-c");
        addMapping("h261", "video/h261");
        addMapping("h263", "video/h263");
        addMapping("h264", "video/h264");
        addMapping("hbci", "application/vnd.hbci");
        addMapping("hdf", "application/x-hdf");
        addMapping("hh", "text/x-c");
        addMapping("hlp", "application/winhlp");
        addMapping("hpgl", "application/vnd.hp-hpgl");
        addMapping("hpid", "application/vnd.hp-hpid");
        addMapping("hps", "application/vnd.hp-hps");
        addMapping("hqx", "application/mac-binhex40");
        addMapping("htke", "application/vnd.kenameaapp");
        addMapping("htm", "text/html");
        addMapping("html", "text/html");
        addMapping("hvd", "application/vnd.yamaha.hv-dic");
        addMapping("hvp", "application/vnd.yamaha.hv-voice");
        addMapping("hvs", "application/vnd.yamaha.hv-script");
        addMapping("icc", "application/vnd.iccprofile");
        addMapping("ice", "x-conference/x-cooltalk");
        addMapping("icm", "application/vnd.iccprofile");
        addMapping("ico", "image/x-icon");
        addMapping("ics", "text/calendar");
        addMapping("ief", "image/ief");
        addMapping("ifb", "text/calendar");
        addMapping("ifm", "application/vnd.shana.informed.formdata");
        addMapping("iges", "model/iges");
        addMapping("igl", "application/vnd.igloader");
        addMapping("igs", "model/iges");
        addMapping("igx", "application/vnd.micrografx.igx");
        addMapping("iif", "application/vnd.shana.informed.interchange");
        addMapping("imp", "application/vnd.accpac.simply.imp");
        addMapping("ims", "application/vnd.ms-ims");
        addMapping("in", "text/plain");
        addMapping("ipk", "application/vnd.shana.informed.package");
        addMapping("irm", "application/vnd.ibm.rights-management");
        addMapping("irp", "application/vnd.irepository.package+xml");
        addMapping("iso", "application/octet-stream");
        addMapping("itp", "application/vnd.shana.informed.formtemplate");
        addMapping("ivp", "application/vnd.immervision-ivp");
        addMapping("ivu", "application/vnd.immervision-ivu");
        addMapping("jad", "text/vnd.sun.j2me.app-descriptor");
        addMapping("jam", "application/vnd.jam");
        addMapping("jar", "application/java-archive");
        addMapping("java", "text/x-java-source");
        addMapping("jisp", "application/vnd.jisp");
        addMapping("jlt", "application/vnd.hp-jlyt");
        addMapping("jnlp", "application/x-java-jnlp-file");
        addMapping("joda", "application/vnd.joost.joda-archive");
        // jpg precedes jpeg and jpe, so image/jpeg maps back to "jpg".
        addMapping("jpg", "image/jpeg");
        addMapping("jpeg", "image/jpeg");
        addMapping("jpe", "image/jpeg");
        addMapping("jpgm", "video/jpm");
        addMapping("jpgv", "video/jpeg");
        addMapping("jpm", "video/jpm");
        addMapping("js", "application/javascript");
        addMapping("jsonml", "application/jsonml+json");
        // json's own primary type is application/json, but that type maps back to micfg because
        // micfg registered it first.
        addMapping("json", "application/json");
        addMapping("kar", "audio/midi");
        addMapping("karbon", "application/vnd.kde.karbon");
        addMapping("kfo", "application/vnd.kde.kformula");
        addMapping("kia", "application/vnd.kidspiration");
        addMapping("kil", "application/x-killustrator");
        addMapping("kml", "application/vnd.google-earth.kml+xml");
        addMapping("kmz", "application/vnd.google-earth.kmz");
        addMapping("kne", "application/vnd.kinar");
        addMapping("knp", "application/vnd.kinar");
        addMapping("kon", "application/vnd.kde.kontour");
        addMapping("kpr", "application/vnd.kde.kpresenter");
        addMapping("kpt", "application/vnd.kde.kpresenter");
        addMapping("ksh", "text/plain");
        addMapping("ksp", "application/vnd.kde.kspread");
        addMapping("ktr", "application/vnd.kahootz");
        addMapping("ktz", "application/vnd.kahootz");
        addMapping("kwd", "application/vnd.kde.kword");
        addMapping("kwt", "application/vnd.kde.kword");
        addMapping("latex", "application/x-latex");
        addMapping("lbd", "application/vnd.llamagraphics.life-balance.desktop");
        addMapping("lbe", "application/vnd.llamagraphics.life-balance.exchange+xml");
        addMapping("les", "application/vnd.hhe.lesson-player");
        addMapping("lha", "application/octet-stream");
        addMapping("link66", "application/vnd.route66.link66+xml");
        addMapping("list", "text/plain");
        addMapping("list3820", "application/vnd.ibm.modcap");
        addMapping("listafp", "application/vnd.ibm.modcap");
        addMapping("log", "text/plain");
        addMapping("lostxml", "application/lost+xml");
        addMapping("lrf", "application/octet-stream");
        addMapping("lrm", "application/vnd.ms-lrm");
        addMapping("ltf", "application/vnd.frogans.ltf");
        addMapping("lvp", "audio/vnd.lucent.voice");
        addMapping("lwp", "application/vnd.lotus-wordpro");
        addMapping("lzh", "application/octet-stream");
        addMapping("m13", "application/x-msmediaview");
        addMapping("m14", "application/x-msmediaview");
        addMapping("m1v", "video/mpeg");
        // m2a is the first audio/mpeg registration, ahead of m3a, mp2, mp2a, mp3 and mpga, so the
        // reverse lookup of audio/mpeg returns "m2a".
        addMapping("m2a", "audio/mpeg");
        addMapping("m2v", "video/mpeg");
        addMapping("m3a", "audio/mpeg");
        addMapping("m3u", "audio/x-mpegurl");
        addMapping("m4u", "video/vnd.mpegurl");
        addMapping("m4v", "video/x-m4v");
        addMapping("ma", "application/mathematica");
        addMapping("mag", "application/vnd.ecowin.chart");
        addMapping("maker", "application/vnd.framemaker");
        addMapping("man", "text/troff");
        addMapping("mathml", "application/mathml+xml");
        addMapping("mb", "application/mathematica");
        addMapping("mbk", "application/vnd.mobius.mbk");
        addMapping("mbox", "application/mbox");
        addMapping("mc1", "application/vnd.medcalcdata");
        addMapping("mcd", "application/vnd.mcd");
        addMapping("mcurl", "text/vnd.curl.mcurl");
        addMapping("mdb", "application/x-msaccess");
        addMapping("mdi", "image/vnd.ms-modi");
        addMapping("me", "text/troff");
        addMapping("mesh", "model/mesh");
        addMapping("mfm", "application/vnd.mfmp");
        addMapping("mgz", "application/vnd.proteus.magazine");
        addMapping("mht", "message/rfc822");
        addMapping("mhtml", "message/rfc822");
        addMapping("mid", "audio/midi");
        addMapping("midi", "audio/midi");
        addMapping("mif", "application/vnd.mif");
        addMapping("mime", "message/rfc822");
        addMapping("mj2", "video/mj2");
        addMapping("mjp2", "video/mj2");
        addMapping("mlp", "application/vnd.dolby.mlp");
        addMapping("mmd", "application/vnd.chipnuts.karaoke-mmd");
        addMapping("mmf", "application/vnd.smaf");
        addMapping("mmr", "image/vnd.fujixerox.edmics-mmr");
        addMapping("mny", "application/x-msmoney");
        addMapping("mobi", "application/x-mobipocket-ebook");
        addMapping("mov", "video/quicktime");
        addMapping("movie", "video/x-sgi-movie");
        addMapping("mp2", "audio/mpeg");
        addMapping("mp2a", "audio/mpeg");
        // The forward lookup of mp3 gives audio/mpeg. The reverse lookup of audio/mpeg does not
        // give mp3, because m2a was registered earlier.
        addMapping("mp3", "audio/mpeg");
        // This is the first video/mp4 entry, so that type maps back to "mp4". mp4v, mpg4 and mpeg4
        // are appended after it.
        addMapping("mp4", "video/mp4");
        addMapping("m4a", "audio/mp4");
        addMapping("mp4a", "audio/mp4");
        addMapping("mp4s", "application/mp4");
        addMapping("mp4v", "video/mp4");
        addMapping("mpa", "video/mpeg");
        addMapping("mpc", "application/vnd.mophun.certificate");
        addMapping("mpe", "video/mpeg");
        addMapping("mpeg", "video/mpeg");
        addMapping("mpg", "video/mpeg");
        addMapping("mpg4", "video/mp4");
        addMapping("mpga", "audio/mpeg");
        addMapping("mpkg", "application/vnd.apple.installer+xml");
        addMapping("mpm", "application/vnd.blueice.multipass");
        addMapping("mpn", "application/vnd.mophun.application");
        addMapping("mpp", "application/vnd.ms-project");
        addMapping("mtp", "application/vnd.ms-project");
        addMapping("mpy", "application/vnd.ibm.minipay");
        addMapping("mqy", "application/vnd.mobius.mqy");
        addMapping("mrc", "application/marc");
        addMapping("ms", "text/troff");
        addMapping("mscml", "application/mediaservercontrol+xml");
        addMapping("mseed", "application/vnd.fdsn.mseed");
        addMapping("mseq", "application/vnd.mseq");
        addMapping("msf", "application/vnd.epson.msf");
        addMapping("msh", "model/mesh");
        addMapping("msi", "application/x-msdownload");
        addMapping("msl", "application/vnd.mobius.msl");
        addMapping("msty", "application/vnd.muvee.style");
        addMapping("mts", "model/vnd.mts");
        addMapping("mus", "application/vnd.musician");
        addMapping("musicxml", "application/vnd.recordare.musicxml+xml");
        addMapping("mvb", "application/x-msmediaview");
        addMapping("mwf", "application/vnd.mfer");
        addMapping("mxf", "application/mxf");
        addMapping("mxl", "application/vnd.recordare.musicxml");
        addMapping("mxml", "application/xv+xml");
        addMapping("mxs", "application/vnd.triscape.mxs");
        addMapping("mxu", "video/vnd.mpegurl");
        addMapping("n-gage", "application/vnd.nokia.n-gage.symbian.installUninstall");
        addMapping("nb", "application/mathematica");
        addMapping("nc", "application/x-netcdf");
        addMapping("ncx", "application/x-dtbncx+xml");
        addMapping("ngdat", "application/vnd.nokia.n-gage.data");
        addMapping("nlu", "application/vnd.neurolanguage.nlu");
        addMapping("nml", "application/vnd.enliven");
        addMapping("nnd", "application/vnd.noblenet-directory");
        addMapping("nns", "application/vnd.noblenet-sealer");
        addMapping("nnw", "application/vnd.noblenet-web");
        addMapping("npx", "image/vnd.net-fpx");
        addMapping("nsf", "application/vnd.lotus-notes");
        addMapping("nws", "message/rfc822");
        addMapping("o", "application/octet-stream");
        addMapping("oa2", "application/vnd.fujitsu.oasys2");
        addMapping("oa3", "application/vnd.fujitsu.oasys3");
        addMapping("oas", "application/vnd.fujitsu.oasys");
        addMapping("obd", "application/x-msbinder");
        addMapping("obj", "application/octet-stream");
        addMapping("oda", "application/oda");
        addMapping("odb", "application/vnd.oasis.opendocument.database");
        addMapping("odc", "application/vnd.oasis.opendocument.chart");
        addMapping("odf", "application/vnd.oasis.opendocument.formula");
        addMapping("odft", "application/vnd.oasis.opendocument.formula-template");
        addMapping("odg", "application/vnd.oasis.opendocument.graphics");
        addMapping("odi", "application/vnd.oasis.opendocument.image");
        addMapping("odp", "application/vnd.oasis.opendocument.presentation");
        addMapping("ods", "application/vnd.oasis.opendocument.spreadsheet");
        addMapping("odt", "application/vnd.oasis.opendocument.text");
        addMapping("oga", "audio/ogg");
        // ogg gets four types, with audio/ogg first. oga registered audio/ogg one line earlier, so
        // audio/ogg maps back to "oga". application/ogg maps back to "ogg", because ogx is
        // registered later.
        addMapping("ogg", "audio/ogg");
        addMapping("ogg", "application/ogg");
        addMapping("ogg", "audio/x-ogg");
        addMapping("ogg", "application/x-ogg");
        addMapping("ogv", "video/ogg");
        addMapping("ogm", "video/ogg");
        addMapping("ogx", "application/ogg");
        addMapping("onepkg", "application/onenote");
        addMapping("onetmp", "application/onenote");
        addMapping("onetoc", "application/onenote");
        addMapping("onetoc2", "application/onenote");
        addMapping("opf", "application/oebps-package+xml");
        addMapping("oprc", "application/vnd.palm");
        addMapping("org", "application/vnd.lotus-organizer");
        addMapping("osf", "application/vnd.yamaha.openscoreformat");
        addMapping("osfpvg", "application/vnd.yamaha.openscoreformat.osfpvg+xml");
        addMapping("otc", "application/vnd.oasis.opendocument.chart-template");
        addMapping("otf", "application/x-font-otf");
        addMapping("otg", "application/vnd.oasis.opendocument.graphics-template");
        addMapping("oth", "application/vnd.oasis.opendocument.text-web");
        addMapping("oti", "application/vnd.oasis.opendocument.image-template");
        addMapping("otm", "application/vnd.oasis.opendocument.text-master");
        addMapping("otp", "application/vnd.oasis.opendocument.presentation-template");
        addMapping("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
        addMapping("ott", "application/vnd.oasis.opendocument.text-template");
        addMapping("oxt", "application/vnd.openofficeorg.extension");
        addMapping("p", "text/x-pascal");
        addMapping("p10", "application/pkcs10");
        addMapping("p12", "application/x-pkcs12");
        addMapping("p7b", "application/x-pkcs7-certificates");
        addMapping("p7c", "application/pkcs7-mime");
        addMapping("p7m", "application/pkcs7-mime");
        addMapping("p7r", "application/x-pkcs7-certreqresp");
        addMapping("p7s", "application/pkcs7-signature");
        addMapping("pas", "text/x-pascal");
        addMapping("pbd", "application/vnd.powerbuilder6");
        addMapping("pbm", "image/x-portable-bitmap");
        addMapping("pcf", "application/x-font-pcf");
        addMapping("pcl", "application/vnd.hp-pcl");
        addMapping("pclxl", "application/vnd.hp-pclxl");
        addMapping("pct", "image/x-pict");
        addMapping("pcurl", "application/vnd.curl.pcurl");
        addMapping("pcx", "image/x-pcx");
        addMapping("pdb", "application/vnd.palm");
        addMapping("pdf", "application/pdf");
        addMapping("pfa", "application/x-font-type1");
        addMapping("pfb", "application/x-font-type1");
        addMapping("pfm", "application/x-font-type1");
        addMapping("pfr", "application/font-tdpfr");
        addMapping("pfx", "application/x-pkcs12");
        addMapping("pgm", "image/x-portable-graymap");
        addMapping("pgn", "application/x-chess-pgn");
        addMapping("pgp", "application/pgp-encrypted");
        addMapping("pic", "image/x-pict");
        addMapping("pkg", "application/octet-stream");
        addMapping("pki", "application/pkixcmp");
        addMapping("pkipath", "application/pkix-pkipath");
        addMapping("pl", "text/plain");
        addMapping("plb", "application/vnd.3gpp.pic-bw-large");
        addMapping("plc", "application/vnd.mobius.plc");
        addMapping("plf", "application/vnd.pocketlearn");
        addMapping("pls", "application/pls+xml");
        addMapping("pml", "application/vnd.ctc-posml");
        addMapping("png", "image/png");
        addMapping("pnm", "image/x-portable-anymap");
        addMapping("portpkg", "application/vnd.macports.portpkg");
        addMapping("pot", "application/vnd.ms-powerpoint");
        addMapping("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        addMapping("ppa", "application/vnd.ms-powerpoint");
        addMapping("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        addMapping("ppd", "application/vnd.cups-ppd");
        addMapping("ppm", "image/x-portable-pixmap");
        addMapping("pps", "application/vnd.ms-powerpoint");
        addMapping("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled.12");
        addMapping("ppt", "application/vnd.ms-powerpoint");
        addMapping("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled.12");
        addMapping("pqa", "application/vnd.palm");
        addMapping("prc", "application/x-mobipocket-ebook");
        addMapping("pre", "application/vnd.lotus-freelance");
        addMapping("prf", "application/pics-rules");
        addMapping("ps", "application/postscript");
        addMapping("psb", "application/vnd.3gpp.pic-bw-small");
        addMapping("psd", "image/vnd.adobe.photoshop");
        addMapping("psf", "application/x-font-linux-psf");
        addMapping("ptid", "application/vnd.pvi.ptid1");
        addMapping("pub", "application/x-mspublisher");
        addMapping("pvb", "application/vnd.3gpp.pic-bw-var");
        addMapping("pwn", "application/vnd.3m.post-it-notes");
        addMapping("pwz", "application/vnd.ms-powerpoint");
        addMapping("py", "text/x-python");
        addMapping("pya", "audio/vnd.ms-playready.media.pya");
        addMapping("pyc", "application/x-python-code");
        addMapping("pyo", "application/x-python-code");
        addMapping("pyv", "video/vnd.ms-playready.media.pyv");
        addMapping("qam", "application/vnd.epson.quickanime");
        addMapping("qbo", "application/vnd.intu.qbo");
        addMapping("qfx", "application/vnd.intu.qfx");
        addMapping("qps", "application/vnd.publishare-delta-tree");
        addMapping("qt", "video/quicktime");
        addMapping("qwd", "application/vnd.quark.quarkxpress");
        addMapping("qwt", "application/vnd.quark.quarkxpress");
        addMapping("qxb", "application/vnd.quark.quarkxpress");
        addMapping("qxd", "application/vnd.quark.quarkxpress");
        addMapping("qxl", "application/vnd.quark.quarkxpress");
        addMapping("qxt", "application/vnd.quark.quarkxpress");
        addMapping("ra", "audio/x-pn-realaudio");
        addMapping("ram", "audio/x-pn-realaudio");
        addMapping("rar", "application/x-rar-compressed");
        addMapping("ras", "image/x-cmu-raster");
        addMapping("rcprofile", "application/vnd.ipunplugged.rcprofile");
        addMapping("rdf", "application/rdf+xml");
        addMapping("rdz", "application/vnd.data-vision.rdz");
        addMapping("rep", "application/vnd.businessobjects");
        addMapping("res", "application/x-dtbresource+xml");
        addMapping("rgb", "image/x-rgb");
        addMapping("rif", "application/reginfo+xml");
        addMapping("rl", "application/resource-lists+xml");
        addMapping("rlc", "image/vnd.fujixerox.edmics-rlc");
        addMapping("rld", "application/resource-lists-diff+xml");
        addMapping("rm", "application/vnd.rn-realmedia");
        addMapping("rmi", "audio/midi");
        addMapping("rmp", "audio/x-pn-realaudio-plugin");
        addMapping("rms", "application/vnd.jcp.javame.midlet-rms");
        addMapping("rnc", "application/relax-ng-compact-syntax");
        addMapping("roff", "text/troff");
        addMapping("rpm", "application/x-rpm");
        addMapping("rpss", "application/vnd.nokia.radio-presets");
        addMapping("rpst", "application/vnd.nokia.radio-preset");
        addMapping("rq", "application/sparql-query");
        addMapping("rs", "application/rls-services+xml");
        addMapping("rsd", "application/rsd+xml");
        addMapping("rss", "application/rss+xml");
        addMapping("rtf", "application/rtf");
        addMapping("rtx", "text/richtext");
        addMapping("s", "text/x-asm");
        addMapping("saf", "application/vnd.yamaha.smaf-audio");
        addMapping("sbml", "application/sbml+xml");
        addMapping("sc", "application/vnd.ibm.secure-container");
        addMapping("scd", "application/x-msschedule");
        addMapping("scm", "application/vnd.lotus-screencam");
        addMapping("scq", "application/scvp-cv-request");
        addMapping("scs", "application/scvp-cv-response");
        addMapping("scurl", "text/vnd.curl.scurl");
        addMapping("sda", "application/vnd.stardivision.draw");
        addMapping("sdc", "application/vnd.stardivision.calc");
        addMapping("sdd", "application/vnd.stardivision.impress");
        addMapping("sdkd", "application/vnd.solent.sdkm+xml");
        addMapping("sdkm", "application/vnd.solent.sdkm+xml");
        addMapping("sdp", "application/sdp");
        addMapping("sdw", "application/vnd.stardivision.writer");
        addMapping("see", "application/vnd.seemail");
        addMapping("seed", "application/vnd.fdsn.seed");
        addMapping("sema", "application/vnd.sema");
        addMapping("semd", "application/vnd.semd");
        addMapping("semf", "application/vnd.semf");
        addMapping("ser", "application/java-serialized-object");
        addMapping("setpay", "application/set-payment-initiation");
        addMapping("setreg", "application/set-registration-initiation");
        addMapping("sfd-hdstx", "application/vnd.hydrostatix.sof-data");
        addMapping("sfs", "application/vnd.spotfire.sfs");
        addMapping("sgl", "application/vnd.stardivision.writer-global");
        addMapping("sgm", "text/sgml");
        addMapping("sgml", "text/sgml");
        addMapping("sh", "application/x-sh");
        addMapping("shar", "application/x-shar");
        addMapping("shf", "application/shf+xml");
        addMapping("si", "text/vnd.wap.si");
        addMapping("sic", "application/vnd.wap.sic");
        addMapping("sig", "application/pgp-signature");
        addMapping("silo", "model/mesh");
        addMapping("sis", "application/vnd.symbian.installUninstall");
        addMapping("sisx", "application/vnd.symbian.installUninstall");
        addMapping("sit", "application/x-stuffit");
        addMapping("sitx", "application/x-stuffitx");
        addMapping("skd", "application/vnd.koan");
        addMapping("skm", "application/vnd.koan");
        addMapping("skp", "application/vnd.koan");
        addMapping("skt", "application/vnd.koan");
        addMapping("sl", "text/vnd.wap.sl");
        addMapping("slc", "application/vnd.wap.slc");
        addMapping("sldm", "application/vnd.ms-powerpoint.slide.macroenabled.12");
        addMapping("slt", "application/vnd.epson.salt");
        addMapping("smf", "application/vnd.stardivision.math");
        addMapping("smi", "application/smil+xml");
        addMapping("smil", "application/smil+xml");
        addMapping("snd", "audio/basic");
        addMapping("snf", "application/x-font-snf");
        addMapping("so", "application/octet-stream");
        addMapping("spc", "application/x-pkcs7-certificates");
        addMapping("spf", "application/vnd.yamaha.smaf-phrase");
        addMapping("spl", "application/x-futuresplash");
        addMapping("spot", "text/vnd.in3d.spot");
        addMapping("spp", "application/scvp-vp-response");
        addMapping("spq", "application/scvp-vp-request");
        addMapping("spx", "audio/ogg");
        addMapping("src", "application/x-wais-source");
        addMapping("srx", "application/sparql-results+xml");
        addMapping("sse", "application/vnd.kodak-descriptor");
        addMapping("ssf", "application/vnd.epson.ssf");
        addMapping("ssml", "application/ssml+xml");
        addMapping("stc", "application/vnd.sun.xml.calc.template");
        addMapping("std", "application/vnd.sun.xml.draw.template");
        addMapping("stf", "application/vnd.wt.stf");
        addMapping("sti", "application/vnd.sun.xml.impress.template");
        addMapping("stk", "application/hyperstudio");
        addMapping("stl", "application/vnd.ms-pki.stl");
        addMapping("str", "application/vnd.pg.format");
        addMapping("stw", "application/vnd.sun.xml.writer.template");
        addMapping("sus", "application/vnd.sus-calendar");
        addMapping("susp", "application/vnd.sus-calendar");
        addMapping("sv4cpio", "application/x-sv4cpio");
        addMapping("sv4crc", "application/x-sv4crc");
        addMapping("svd", "application/vnd.svd");
        addMapping("svg", "image/svg+xml");
        addMapping("svgz", "image/svg+xml");
        addMapping("swa", "application/x-director");
        addMapping("swf", "application/x-shockwave-flash");
        addMapping("swi", "application/vnd.arastra.swi");
        addMapping("sxc", "application/vnd.sun.xml.calc");
        addMapping("sxd", "application/vnd.sun.xml.draw");
        addMapping("sxg", "application/vnd.sun.xml.writer.global");
        addMapping("sxi", "application/vnd.sun.xml.impress");
        addMapping("sxm", "application/vnd.sun.xml.math");
        addMapping("sxw", "application/vnd.sun.xml.writer");
        addMapping("t", "text/troff");
        addMapping("tao", "application/vnd.tao.intent-module-archive");
        addMapping("tar", "application/x-tar");
        addMapping("tcap", "application/vnd.3gpp2.tcap");
        addMapping("tcl", "application/x-tcl");
        addMapping("teacher", "application/vnd.smart.teacher");
        addMapping("tex", "application/x-tex");
        addMapping("texi", "application/x-texinfo");
        addMapping("texinfo", "application/x-texinfo");
        addMapping("text", "text/plain");
        addMapping("tfm", "application/x-tex-tfm");
        addMapping("tgz", "application/x-gzip");
        addMapping("tif", "image/tiff");
        addMapping("tiff", "image/tiff");
        addMapping("tmo", "application/vnd.tmobile-livetv");
        // This repeats the torrent pair from the top of the block. Nothing removes duplicates, so
        // both lists hold the entry twice. The first-element lookups return the same values as
        // before, and getMimeTypesFromExtensions collapses the repeat in its result set.
        addMapping("torrent", "application/x-bittorrent");
        addMapping("tpl", "application/vnd.groove-tool-template");
        addMapping("tpt", "application/vnd.trid.tpt");
        addMapping("tr", "text/troff");
        addMapping("tra", "application/vnd.trueapp");
        addMapping("trm", "application/x-msterminal");
        addMapping("tsv", "text/tab-separated-values");
        addMapping("ttc", "application/x-font-ttf");
        addMapping("ttf", "application/x-font-ttf");
        addMapping("twd", "application/vnd.simtech-mindmapper");
        addMapping("twds", "application/vnd.simtech-mindmapper");
        addMapping("txd", "application/vnd.genomatix.tuxedo");
        addMapping("txf", "application/vnd.mobius.txf");
        addMapping("u32", "application/x-authorware-bin");
        addMapping("udeb", "application/x-debian-package");
        addMapping("ufd", "application/vnd.ufdl");
        addMapping("ufdl", "application/vnd.ufdl");
        addMapping("umj", "application/vnd.umajin");
        addMapping("unityweb", "application/vnd.unity");
        addMapping("uoml", "application/vnd.uoml+xml");
        addMapping("uri", "text/uri-list");
        addMapping("uris", "text/uri-list");
        addMapping("urls", "text/uri-list");
        addMapping("ustar", "application/x-ustar");
        addMapping("utz", "application/vnd.uiq.theme");
        addMapping("uu", "text/x-uuencode");
        addMapping("vcd", "application/x-cdlink");
        addMapping("vcf", "text/x-vcard");
        addMapping("vcg", "application/vnd.groove-vcard");
        addMapping("vcs", "text/x-vcalendar");
        addMapping("vcx", "application/vnd.vcx");
        addMapping("vis", "application/vnd.visionary");
        addMapping("viv", "video/vnd.vivo");
        addMapping("vor", "application/vnd.stardivision.writer");
        addMapping("vox", "application/x-authorware-bin");
        addMapping("vrml", "model/vrml");
        addMapping("vsd", "application/vnd.visio");
        addMapping("vsf", "application/vnd.vsf");
        addMapping("vss", "application/vnd.visio");
        addMapping("vst", "application/vnd.visio");
        addMapping("vsw", "application/vnd.visio");
        addMapping("vtu", "model/vnd.vtu");
        addMapping("vxml", "application/voicexml+xml");
        addMapping("w3d", "application/x-director");
        addMapping("wad", "application/x-doom");
        addMapping("wav", "audio/x-wav");
        addMapping("wax", "audio/x-ms-wax");
        addMapping("wbmp", "image/vnd.wap.wbmp");
        addMapping("wbs", "application/vnd.criticaltools.wbs+xml");
        addMapping("wbxml", "application/vnd.wap.wbxml");
        addMapping("wcm", "application/vnd.ms-works");
        addMapping("wdb", "application/vnd.ms-works");
        addMapping("wiz", "application/msword");
        addMapping("wks", "application/vnd.ms-works");
        addMapping("wm", "video/x-ms-wm");
        addMapping("wma", "audio/x-ms-wma");
        addMapping("wmd", "application/x-ms-wmd");
        addMapping("wmf", "application/x-msmetafile");
        addMapping("wml", "text/vnd.wap.wml");
        addMapping("wmlc", "application/vnd.wap.wmlc");
        addMapping("wmls", "text/vnd.wap.wmlscript");
        addMapping("wmlsc", "application/vnd.wap.wmlscriptc");
        addMapping("wmv", "video/x-ms-wmv");
        addMapping("wmx", "video/x-ms-wmx");
        addMapping("wmz", "application/x-ms-wmz");
        addMapping("wpd", "application/vnd.wordperfect");
        addMapping("wpl", "application/vnd.ms-wpl");
        addMapping("wps", "application/vnd.ms-works");
        addMapping("wqd", "application/vnd.wqd");
        addMapping("wri", "application/x-mswrite");
        addMapping("wrl", "model/vrml");
        addMapping("wsdl", "application/wsdl+xml");
        addMapping("wspolicy", "application/wspolicy+xml");
        addMapping("wtb", "application/vnd.webturbo");
        addMapping("wvx", "video/x-ms-wvx");
        addMapping("x32", "application/x-authorware-bin");
        addMapping("x3d", "application/vnd.hzn-3d-crossword");
        addMapping("xap", "application/x-silverlight-app");
        addMapping("xar", "application/vnd.xara");
        addMapping("xbap", "application/x-ms-xbap");
        addMapping("xbd", "application/vnd.fujixerox.docuworks.binder");
        addMapping("xbm", "image/x-xbitmap");
        addMapping("xdm", "application/vnd.syncml.dm+xml");
        addMapping("xdp", "application/vnd.adobe.xdp+xml");
        addMapping("xdw", "application/vnd.fujixerox.docuworks");
        addMapping("xenc", "application/xenc+xml");
        addMapping("xer", "application/patch-ops-error+xml");
        addMapping("xfdf", "application/vnd.adobe.xfdf");
        addMapping("xfdl", "application/vnd.xfdl");
        addMapping("xht", "application/xhtml+xml");
        addMapping("xhtml", "application/xhtml+xml");
        addMapping("xhvml", "application/xv+xml");
        addMapping("xif", "image/vnd.xiff");
        addMapping("xla", "application/vnd.ms-excel");
        addMapping("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        addMapping("xlb", "application/vnd.ms-excel");
        addMapping("xlc", "application/vnd.ms-excel");
        addMapping("xlm", "application/vnd.ms-excel");
        addMapping("xls", "application/vnd.ms-excel");
        addMapping("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        addMapping("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        addMapping("xlt", "application/vnd.ms-excel");
        addMapping("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        addMapping("xlw", "application/vnd.ms-excel");
        // xml maps to application/xml first and text/xml second. xpdl and xsl later also use
        // application/xml, and that type still maps back to "xml".
        addMapping("xml", "application/xml");
        addMapping("xml", "text/xml");
        addMapping("xo", "application/vnd.olpc-sugar");
        addMapping("xop", "application/xop+xml");
        addMapping("xpdl", "application/xml");
        addMapping("xpi", "application/x-xpinstall");
        addMapping("xpm", "image/x-xpixmap");
        addMapping("xpr", "application/vnd.is-xpr");
        addMapping("xps", "application/vnd.ms-xpsdocument");
        addMapping("xpw", "application/vnd.intercon.formnet");
        addMapping("xpx", "application/vnd.intercon.formnet");
        addMapping("xsl", "application/xml");
        addMapping("xslt", "application/xslt+xml");
        addMapping("xsm", "application/vnd.syncml+xml");
        addMapping("xspf", "application/xspf+xml");
        addMapping("xul", "application/vnd.mozilla.xul+xml");
        addMapping("xvm", "application/xv+xml");
        addMapping("xvml", "application/xv+xml");
        addMapping("xwd", "image/x-xwindowdump");
        addMapping("xyz", "chemical/x-xyz");
        addMapping("zaz", "application/vnd.zzazz.deck+xml");
        // zip's primary type is application/zip. The further zip types added near the end of the
        // block are appended behind it, so they appear only through getMimeTypesFromExtensions or
        // the reverse lookup of those types.
        addMapping("zip", "application/zip");
        addMapping("zir", "application/vnd.zul");
        addMapping("zirz", "application/vnd.zul");
        addMapping("zmm", "application/vnd.handheld-entertainment+xml");
        addMapping("vro", "application/octet-stream");
        addMapping("vob", "video/dvd");
        // vob's second type, video/mpeg, is appended to a list that already starts with m1v, so it
        // does not change the reverse lookup for video/mpeg.
        addMapping("vob", "video/mpeg");
        addMapping("trp", "application/octet-stream");
        addMapping("tod", "application/octet-stream");
        addMapping("tp", "video/tp");
        addMapping("nsv", "application/x-winamp");
        addMapping("mpv", "video/mpv");
        addMapping("mpeg4", "video/mp4");
        addMapping("mpeg2", "video/mpeg2");
        addMapping("mod", "video/mod");
        addMapping("mod", "audio/mod");
        addMapping("mod", "audio/x-mod");
        addMapping("mtz", "application/miui-mtz");
        addMapping("zip", "application/x-compress");
        addMapping("zip", "application/x-zip");
        addMapping("zip", "application/x-compressed");
        addMapping("zip", "application/x-zip-compressed");
        addMapping("zip", "multipart/x-zip");
        // gzip is a separate key from gz. gz maps to application/x-gzip and gzip maps to
        // application/gzip, so the two spellings find different primary types.
        addMapping("gzip", "application/gzip");
        addMapping("gzip", "gzip/document");
        addMapping("zoo", "application/octet-stream");
        addMapping("vendor", "application/octet-stream");
        // php has two types, with application/x-php first. Each of the two types maps back to php
        // alone.
        addMapping("php", "application/x-php");
        addMapping("php", "application/x-httpd-php");
        // This runs after every built-in pair, so pairs from the file are appended behind them. An
        // extension or type already listed above keeps its built-in first entry; only keys new to
        // the table take their first value from the file.
        loadTypeTable();
    }

    /**
     * Returns the primary type for an extension, meaning the first one registered. The argument
     * must be the bare extension with exact case: "png" gives "image/png", while "PNG", ".png" or
     * an unregistered name give null.
     */
    public static String getMimeTypeFromExtension(final String extension) {
        // TextUtils.isEmpty is true for both null and "", so neither value reaches the map lookup.
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        // The cast only changes the static type. The stored value is the ArrayList built by
        // addMapping, or null when the extension was never registered.
        final List mimeTypes = (List<String>) extensionToTypes.get(extension);

        // get(0) cannot fail on an empty list. addMapping always puts a list into the map already
        // holding one element, and afterwards only appends to it.
        if (mimeTypes != null) return (String) mimeTypes.get(0);
        return null;
    }

    /**
     * Collects every type registered for any of the given extensions, not only the primary ones.
     * The loop walks the whole forward table and tests each key against the argument. Its cost
     * therefore grows with the table size rather than with the number of requested extensions, and
     * requested extensions with no entry are skipped without notice. For {ts, m2ts, wv} the result
     * has five elements: video/mp2t once, plus the four wv types.
     */
    public static Set getMimeTypesFromExtensions(final Set extensions) {
        // A fresh set is built on each call, so callers can change the result without touching the
        // tables. HashSet keeps no order, so the result does not show which type is primary.
        final Set mimeTypes = new HashSet();
        // keySet is a live view of the forward table. The table is written only during class
        // initialization, so it does not change while this loop runs.
        final Set keys = extensionToTypes.keySet();
        for (final Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            final String key = (String) iterator.next();
            // Membership uses the caller's set. Because the argument is dereferenced here and the
            // table is never empty, a null argument throws NullPointerException. Requested names
            // must equal the stored dot-less keys exactly to match.
            if (extensions.contains(key)) {
                final List types = (List<String>) extensionToTypes.get(key);
                if (types == null) continue;
                for (final Iterator type = types.iterator(); type.hasNext(); ) {
                    final String type2 = (String) type.next();
                    // A type shared by several requested extensions, such as video/mp2t for ts and
                    // m2ts, enters the set once. So does a repeated entry such as the doubled
                    // torrent type.
                    if (!mimeTypes.contains(type2)) {
                        mimeTypes.add(type2);
                    }
                }
            }
        }
        // When no requested extension is known, the method returns an empty set rather than null.
        return mimeTypes;
    }

    // Adds extra mappings from a user or JRE content-types properties file, if one exists.
    private static void loadTypeTable() {
        // The stream is null when neither the user table nor the JRE table could be opened; in
        // that case only the built-in pairs exist.
        final InputStream inputStream = openTypeTableStream();
        // With no file, the built-in table stays exactly as the static initializer left it.
        if (inputStream != null) {
            try {
                try {
                    final Properties properties = new Properties();
                    // Parses the stream as a standard Java properties file of key=value or
                    // key:value lines, read as ISO 8859-1. If parsing throws IOException, the loop
                    // below is skipped entirely, so none of the file's pairs are added.
                    properties.load(inputStream);
                    // Properties iterates in hash order, not file order. When several keys share a
                    // value, the order in which they are appended to that value's list, and so
                    // which one becomes its first entry, does not follow the lines of the file.
                    for (final Map.Entry entry : properties.entrySet()) {
                        // Each key is passed as the extension and its value as the type. Both go
                        // through the same addMapping path as the built-ins, so the two tables
                        // stay consistent. Keys and values loaded by Properties are Strings, so
                        // the casts hold.
                        addMapping((String) entry.getKey(), (String) entry.getValue());
                    }
                } finally {
                    // Closes the stream whether or not parsing succeeded. A failure in close is
                    // also an IOException and is ignored by the outer catch; any pairs already
                    // added stay in place. Exceptions other than IOException are not caught here.
                    inputStream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Appends one extension/type pair to both tables. Nothing is deduplicated or lowercased:
     * strings are stored exactly as given, and a repeated pair adds a second copy to each list.
     * For example, addMapping("ts", "video/mp2t") followed by addMapping("m2ts", "video/mp2t")
     * leaves the type's list as [ts, m2ts] and gives each extension a one-element list.
     */
    private static void addMapping(final String extension, final String type) {
        // The reverse table is updated first. If a list already exists for this type, the
        // extension goes at its end, which keeps the first registrant as the type's preferred
        // extension.
        if (typeToExtensions.containsKey(type)) {
            ((List) typeToExtensions.get(type)).add(extension);
        } else {
            // On the first sighting of this type, the new list is created already holding the
            // extension, so no list in either table is ever empty.
            final List extensions = new ArrayList();
            extensions.add(extension);
            typeToExtensions.put(type, extensions);
        }
        // The forward table follows the same append-or-create rule.
        if (extensionToTypes.containsKey(extension)) {
            ((List) extensionToTypes.get(extension)).add(type);
            // Without this return, the code below would put a fresh one-element list over the
            // existing one and discard the earlier types for the extension.
            return;
        }
        // Reached only for an extension not yet in the table. Its first type becomes the primary
        // one that getMimeTypeFromExtension returns.
        final List types = new ArrayList();
        types.add(type);
        extensionToTypes.put(extension, types);
    }

    /**
     * Picks at most one file to read and returns an open stream, which the caller must close, or
     * null. It first tries the path named by the content.types.user.table system property, then
     * the JRE's own table. Whenever the user table opens, the JRE table is neither consulted nor
     * merged.
     */
    private static InputStream openTypeTableStream() {
        // System.getProperty returns null when the property is unset, and the code then goes
        // straight to the JRE table.
        final String userTable = System.getProperty("content.types.user.table");
        if (userTable != null) {
            final File userTableFile = new File(userTable);
            // exists() is also true for directories. Opening a directory throws
            // FileNotFoundException, an IOException, which is caught below and leads to the
            // fallback.
            if (userTableFile.exists()) {
                try {
                    // The stream is handed to loadTypeTable, which closes it in its finally block.
                    return new FileInputStream(userTableFile);
                } catch (IOException ex) {
                }
            }
        }
        // Resolves lib/content-types.properties under the java.home directory, using the platform
        // separator. If java.home is unset the parent is null, and File then treats the child as a
        // path on its own, relative to the working directory.
        final File systemTable = new File(System.getProperty("java.home"), "lib" + File.separator + "content-types.properties");
        // Only an existing file is opened; otherwise the method moves on to return null.
        if (systemTable.exists()) {
            try {
                // As with the user table, a failure to open here is swallowed and the method falls
                // through to null.
                return new FileInputStream(systemTable);
            } catch (IOException ex2) {
            }
        }
        // Neither file could be opened, so loadTypeTable adds nothing.
        return null;
    }

    /**
     * Returns the preferred extension for a MIME type, meaning the first extension registered for
     * it. Matching is exact, so a different case or added parameters miss. "audio/mpeg" gives
     * "m2a", while "audio/MPEG" or "text/plain; charset=utf-8" give null.
     */
    public static String getExtensionFromMimeType(final String mimeType) {
        // Null and empty strings return null without touching the table.
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        // Null here means the type was never registered, either in the built-in table or from the
        // loaded file.
        final List extensions = (List<String>) typeToExtensions.get(mimeType);
        if (extensions != null) {
            // The list always has at least one element, for the same reason as in
            // getMimeTypeFromExtension. Extensions registered later for the type are never
            // returned by this method.
            return (String) extensions.get(0);
        }
        // For an unknown type, callers get null rather than an empty string, matching the forward
        // lookup.
        return null;
    }
}
