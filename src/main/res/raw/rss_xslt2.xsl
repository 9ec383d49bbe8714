<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an RSS feed into an HTML page: the channel's title, then each item's linked title and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/rss/channel">
        <html>
            <body>
                <h2><xsl:value-of select="title"/></h2>
                <xsl:for-each select="item">
                    <h3><a href="{link}"><xsl:value-of select="title"/></a></h3>
                    <p><xsl:value-of select="description"/></p>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
