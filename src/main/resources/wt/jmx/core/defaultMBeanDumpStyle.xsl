<?xml version="1.0" encoding="UTF-8"?>
<!-- Default style of MBean dumps (wt.jmx.core.XMLDumper.DEFAULT_XSLT): turns the dump XML
     (mbeanserver/mbeans/{domain|objectNamePropComp}/mbean/{description,classname,attrs,children})
     into a readable HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" encoding="UTF-8" indent="yes"/>
 <xsl:strip-space elements="mbeanserver mbeans domain objectNamePropComp mbean attrs children array coll elem struct structArray"/>

 <xsl:template match="/">
  <html>
   <head>
    <title>MBeans</title>
    <style type="text/css">
     body { font-family: sans-serif; font-size: small; }
     table { border-collapse: collapse; }
     th, td { border: 1px solid #bbb; padding: 2px 4px; text-align: left; vertical-align: top; }
     div.group { margin-left: 1em; }
     div.mbean { margin: 0.5em 0 0.5em 1em; }
    </style>
   </head>
   <body>
    <xsl:apply-templates/>
   </body>
  </html>
 </xsl:template>

 <xsl:template match="mbeanserver">
  <h1>MBeans <xsl:value-of select="@time"/></h1>
  <xsl:apply-templates/>
 </xsl:template>

 <xsl:template match="mbeans">
  <xsl:if test="not(parent::mbeanserver)">
   <h1>MBeans <xsl:value-of select="@time"/></h1>
  </xsl:if>
  <xsl:apply-templates/>
 </xsl:template>

 <xsl:template match="domain|objectNamePropComp">
  <div class="group">
   <h2><xsl:value-of select="@name"/></h2>
   <xsl:apply-templates/>
  </div>
 </xsl:template>

 <xsl:template match="mbean">
  <div class="mbean">
   <h3><xsl:value-of select="@objectName"/></h3>
   <xsl:if test="description"><p><xsl:value-of select="description"/></p></xsl:if>
   <xsl:if test="classname"><p>Class: <xsl:value-of select="classname"/></p></xsl:if>
   <xsl:apply-templates select="attrs"/>
   <xsl:apply-templates select="children/*"/>
  </div>
 </xsl:template>

 <xsl:template match="attrs">
  <table>
   <tr><th>Attribute</th><th>Value</th></tr>
   <xsl:for-each select="attr">
    <tr>
     <td title="{@description}"><xsl:value-of select="@name"/></td>
     <td><xsl:apply-templates/></td>
    </tr>
   </xsl:for-each>
  </table>
 </xsl:template>

 <xsl:template match="array|coll">
  <ol>
   <xsl:for-each select="elem">
    <li><xsl:apply-templates/></li>
   </xsl:for-each>
  </ol>
 </xsl:template>

 <xsl:template match="struct">
  <table>
   <xsl:for-each select="item">
    <tr><th><xsl:value-of select="@name"/></th><td><xsl:apply-templates/></td></tr>
   </xsl:for-each>
  </table>
 </xsl:template>

 <xsl:template match="structArray">
  <xsl:apply-templates select="struct"/>
 </xsl:template>
</xsl:stylesheet>
