/*
 * Holds precompiled regular expressions for the editor's token classes: links, quoted strings,
 * symbols, comments in several styles, markup tags and attributes, CSS, JSON keys, property lines
 * and per-language keyword sets. The Pattern objects are immutable statics, so threads can share
 * them as long as each caller runs them through its own Matcher. The keyword sets are built by
 * words from comma-separated lists, and only the SQL set ignores case.
 */
package com.android.util;

import java.util.regex.Pattern;

/**
 * The patterns the text editor colours; each constant is one token class, matched over the text.
 */
public final class SyntaxPatterns {
	private SyntaxPatterns() {
	}

	private static Pattern words(String list) {
		// Turns a list such as "if,for" into \b(if|for)\b, so keywords match only as whole words.
		// The list is not quoted, so it must contain no regex metacharacters.
		return Pattern.compile("\\b(" + list.replace(',', '|') + ")\\b");
	}

	public static final Pattern LINKS = Pattern.compile("\\b(https?|ftps?|sftp|smb|file)://[^\\s\"'<>()]+|\\bwww\\.[^\\s\"'<>()]+");

	/**
	 * A backslash escapes whatever comes next, so "a\"b" is one string. A string may not cross a
	 * line, so an unclosed quote colours nothing.
	 */
	public static final Pattern STRINGS = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'");

	public static final Pattern SYMBOLS = Pattern.compile("[-+*/%=<>!&|^~?:;,.(){}\\[\\]]");

	/**
	 * The lazy block match keeps two comments on one line separate. The (.|\n) form spans lines
	 * without the DOTALL flag.
	 */
	public static final Pattern CODE_COMMENTS = Pattern.compile("/\\*(?:.|\\n)*?\\*/|//[^\\n]*");

	/**
	 * The alternatives cover opening and closing tag names, the bare > and /> that end a tag,
	 * processing-instruction starts and ends, and the doctype keyword.
	 */
	public static final Pattern MARKUP_TAGS = Pattern.compile("</?[A-Za-z][\\w:.-]*|/?>|<\\?[\\w]*|\\?>|<!DOCTYPE");

	/**
	 * The lookahead leaves the = and the value out of the match, so in id="x" only id is coloured.
	 */
	public static final Pattern MARKUP_ATTRS = Pattern.compile("\\b[A-Za-z_][\\w:.-]*(?=\\s*=)");

	public static final Pattern MARKUP_COMMENTS = Pattern.compile("<!--(?:.|\\n)*?-->");

	/**
	 * The lookbehind needs {, ; or whitespace just before the name, so a property at the very
	 * start of the text is not matched.
	 */
	public static final Pattern CSS_PROPERTIES = Pattern.compile("(?<=[{;\\s])[a-z-]+(?=\\s*:)");

	/**
	 * The match runs from just after a colon up to, but not including, a semicolon, and the
	 * leading spaces are part of it. A value with no closing semicolon is not coloured.
	 */
	public static final Pattern CSS_VALUES = Pattern.compile("(?<=:)\\s*[^;{}\\n]+(?=;)");

	/**
	 * The string body is the same as in STRINGS, but the match is kept only when a colon follows,
	 * so string values are left to STRINGS.
	 */
	public static final Pattern JSON_KEYS = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"(?=\\s*:)");

	/**
	 * The match runs from the first = or : to the end of the line, so in a=b=c the single match is
	 * b=c.
	 */
	public static final Pattern PROP_VALUES = Pattern.compile("(?<=[=:])[^\\n]*");

	/**
	 * (?m) anchors ^ at every line start, so only lines whose first non-blank character is #, ; or
	 * ! count as comments, and a # after a value does not.
	 */
	public static final Pattern PROP_COMMENTS = Pattern.compile("(?m)^\\s*[#;!][^\\n]*");

	/**
	 * The lookbehind rejects a # right after a word character, a $ or a quote, so $# and "#" are
	 * not taken as comments.
	 */
	public static final Pattern SHELL_COMMENTS = Pattern.compile("(?m)(?<![\\w$'\"])#[^\\n]*");

	/**
	 * Script words such as function, typeof and await sit in this set beside the Java keywords.
	 */
	public static final Pattern JAVA_KEYWORDS = words("abstract,assert,boolean,break,byte,case,catch,char,class,const,continue,"
			+ "default,do,double,else,enum,extends,final,finally,float,for,goto,if,implements,import,instanceof,int,interface,"
			+ "long,native,new,package,private,protected,public,return,short,static,strictfp,super,switch,synchronized,this,"
			+ "throw,throws,transient,try,void,volatile,while,true,false,null,var,let,function,typeof,undefined,in,of,delete,"
			+ "yield,async,await");

	public static final Pattern C_KEYWORDS = words("auto,break,case,char,const,continue,default,do,double,else,enum,extern,"
			+ "float,for,goto,if,inline,int,long,register,restrict,return,short,signed,sizeof,static,struct,switch,typedef,"
			+ "union,unsigned,void,volatile,while,bool,class,namespace,template,typename,public,private,protected,virtual,"
			+ "new,delete,this,true,false,nullptr,NULL,using,try,catch,throw,operator");

	public static final Pattern PHP_KEYWORDS = words("abstract,and,array,as,break,callable,case,catch,class,clone,const,continue,"
			+ "declare,default,do,echo,else,elseif,empty,enddeclare,endfor,endforeach,endif,endswitch,endwhile,extends,final,"
			+ "finally,for,foreach,function,global,if,implements,include,include_once,instanceof,interface,isset,list,namespace,"
			+ "new,or,print,private,protected,public,require,require_once,return,static,switch,throw,trait,try,unset,use,var,"
			+ "while,xor,true,false,null");

	public static final Pattern PY_KEYWORDS = words("and,as,assert,break,class,continue,def,del,elif,else,except,exec,finally,"
			+ "for,from,global,if,import,in,is,lambda,nonlocal,not,or,pass,print,raise,return,try,while,with,yield,None,True,"
			+ "False,self");

	/**
	 * (?i) lets these keywords match in any case, which the words helper does not offer.
	 */
	public static final Pattern SQL_KEYWORDS = Pattern.compile("(?i)\\b(select|from|where|insert|into|values|update|set|delete|"
			+ "create|table|drop|alter|index|view|and|or|not|null|is|in|like|between|join|inner|left|right|outer|on|as|"
			+ "group|by|order|having|limit|offset|union|all|distinct|primary|key|foreign|references|default|integer|text|"
			+ "real|blob|varchar|char|begin|commit|rollback|transaction|exists|case|when|then|else|end)\\b");

	public static final Pattern SHELL_KEYWORDS = words("if,then,else,elif,fi,case,esac,for,while,until,do,done,in,function,"
			+ "select,return,exit,export,local,readonly,shift,source,alias,unset,echo,cd,set,eval,exec,trap,true,false");
}
