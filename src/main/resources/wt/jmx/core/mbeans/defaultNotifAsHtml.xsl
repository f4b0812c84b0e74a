<?xml version="1.0" encoding="UTF-8"?>
<!-- Default style of NotificationHandler e-mails: turns the notification XML
     (notificationMessage/{recipientList,notification,additionalInfo}) into an HTML body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" encoding="UTF-8" indent="yes"/>
 <xsl:strip-space elements="notificationMessage recipientList notification additionalInfo infoItem matchingValues matchingValue array coll elem struct structArray attrs"/>

 <xsl:template match="/notificationMessage">
  <html>
   <head>
    <title><xsl:value-of select="@subject"/></title>
    <style type="text/css">
     body { font-family: sans-serif; font-size: small; }
     table { border-collapse: collapse; }
     th, td { border: 1px solid #bbb; padding: 2px 4px; text-align: left; vertical-align: top; }
    </style>
   </head>
   <body>
    <h2><xsl:value-of select="@subject"/></h2>
    <table>
     <tr><th>Notification time</th><td><xsl:value-of select="@notifTime"/></td></tr>
     <tr><th>Source</th><td><xsl:value-of select="@sourceObjectName"/></td></tr>
     <tr><th>Handler target</th><td><xsl:value-of select="@targetObjectName"/></td></tr>
     <tr><th>Time sent</th><td><xsl:value-of select="@time"/></td></tr>
    </table>
    <h3>Notification</h3>
    <table>
     <xsl:for-each select="notification/*">
      <tr><th><xsl:value-of select="name()"/></th><td><xsl:apply-templates/></td></tr>
     </xsl:for-each>
    </table>
    <xsl:if test="additionalInfo">
     <h3>Additional information</h3>
     <table>
      <xsl:for-each select="additionalInfo/infoItem">
       <tr>
        <th>
         <xsl:choose>
          <xsl:when test="@displayName"><xsl:value-of select="@displayName"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="@objectName"/>: <xsl:value-of select="@attribute"/></xsl:otherwise>
         </xsl:choose>
        </th>
        <td><xsl:apply-templates/></td>
       </tr>
      </xsl:for-each>
     </table>
    </xsl:if>
    <xsl:if test="recipientList">
     <p>Sent to e-mail list <xsl:value-of select="recipientList/@name"/>:
      <xsl:for-each select="recipientList/recipient">
       <xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="."/>
      </xsl:for-each>
     </p>
    </xsl:if>
    <xsl:if test="@lastEmailUntilReset = 'true'">
     <p><b>This is the last e-mail of this handler until its e-mail send limit is reset.</b></p>
    </xsl:if>
   </body>
  </html>
 </xsl:template>

 <xsl:template match="matchingValues">
  <table>
   <xsl:for-each select="matchingValue">
    <tr><th><xsl:value-of select="@objectName"/></th><td><xsl:apply-templates/></td></tr>
   </xsl:for-each>
  </table>
 </xsl:template>

 <xsl:template match="attrs">
  <table>
   <xsl:for-each select="attr">
    <tr><th><xsl:value-of select="@name"/></th><td><xsl:apply-templates/></td></tr>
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
